/*
 * Identifies a data-stats record by a schema reference plus a lineage-run reference, building its
 * unique-ID fields from the GUIDs of both compacted references.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

case class DataStatsPK(
                        schemaRef: SchemaRef
                        ,lineageRunRef: LineageRunRef
                      ) extends ApiModel[DataStatsPK] with GenUID[DataStatsPK]{

  lazy val compact: DataStatsPK = copy(schemaRef = this.schemaRef.compact,lineageRunRef = this.lineageRunRef.compact)

  val entityType = "DATA_STATS"
  val uidFields: Map[String, String] =
    // Each reference must carry a GUID or a PK: the GUID is used when present, otherwise byPK.get
    // supplies it.
    Map(("schemaRef", schemaRef.byGUID.getOrElse(schemaRef.byPK.get.guid)),("lineageRunRef", lineageRunRef.byGUID.getOrElse(lineageRunRef.byPK.get.guid)))
}
