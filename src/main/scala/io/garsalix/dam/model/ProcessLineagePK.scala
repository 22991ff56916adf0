/*
 * Derives identity fields for a process's lineage: uidFields pairs the process GUID with a sorted
 * serialization of its schema dependencies, each resolved to GUIDs beforehand. The lazy compact
 * copy rebuilds the key from compacted refs.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.{GenUID, StableSerializerHelpers}
import io.swagger.client.core.ApiModel

case class ProcessLineagePK(
                            processRef: ProcessRef,
                            dataFlow: Seq[SchemaLineageDependencyDef]
                          ) extends ApiModel[ProcessLineagePK] with GenUID[ProcessLineagePK] {
  import StableSerializerHelpers._
  override val entityType: String = "PROCESS_LINEAGE"
  /**
   * Each ref resolves to byGUID when present, otherwise to the guid of byPK; a ref with neither
   * set throws on byPK.get.
   */
  override val uidFields: Map[String, String] = Map(
    "processRef" -> processRef.byGUID.getOrElse(processRef.byPK.get.guid),
    "dataFlow" -> resolveAndSerialize(dataFlow)
  )

  def resolveAndSerialize(d: SchemaLineageDependencyDef): String ={
    val from = d.fromSchemaRef.byGUID.getOrElse(d.fromSchemaRef.byPK.get.guid)
    val to = d.toSchemaRef.byGUID.getOrElse(d.toSchemaRef.byPK.get.guid)
    val dataDeps = SerializeOptionMapOfSeq(d.columnDataDependencies).serialize(true)
    val controlDeps = SerializeOptionMapOfSeq(d.columnControlDependencies).serialize(true)
    // The string carries both GUIDs and both column-dependency maps, so two dependencies differing
    // in any of these serialize differently.
    s"SchemaLineageDependencyDef(from: ${from}, to: ${to}, dataDeps: ${dataDeps}, controlDeps: ${controlDeps})"
  }
  def resolveAndSerialize(seq: Seq[SchemaLineageDependencyDef]): String = {
    // Each dependency is turned into a string first, so the sorted serialization works on resolved
    // GUIDs rather than on refs.
    seq.map(d => resolveAndSerialize(d)).serializeSorted
  }

  /**
   * Compacting also compacts processRef and every dependency in dataFlow.
   */
  override lazy val compact: ProcessLineagePK = this.copy(
    processRef = processRef.compact,
    dataFlow = dataFlow.map(_.compact)
  )
}
