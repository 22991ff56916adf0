/*
 * Describes a schema by its data source and field list, supplying uidFields to GenUID and a
 * compact form that shrinks only the data source reference.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel
import io.garsalix.dam.model.utils.GenUID
import io.garsalix.dam.model.utils.StableSerializerHelpers._

case class SchemaPK(dataSourceRef: DataSourceRef,
                    fields: Seq[FieldDef]) extends ApiModel[SchemaPK] with GenUID[SchemaPK] {
  val entityType = "SCHEMA"

  def serializeField(fd: FieldDef): String = {
    s"FieldDef(name: ${fd.name}, fieldType: ${fd.fieldType}, nullable: ${fd.nullable})"
  }

  /**
   * The data source is keyed by byGUID, falling back to byPK's guid, so Option.get throws when
   * neither is set.
   */
  override val uidFields = Map(
    "dataSourceRef" -> dataSourceRef.byGUID.getOrElse(dataSourceRef.byPK.get.guid),
    "fields" -> fields.map(serializeField).serializeSorted
  )

  override lazy val compact = this.copy(dataSourceRef = dataSourceRef.compact)
}
