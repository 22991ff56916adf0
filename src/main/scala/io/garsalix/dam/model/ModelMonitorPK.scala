/*
 * Keys a monitor by the schema it watches and a timestamp, and feeds both as text into GenUID's
 * identifier fields.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

case class ModelMonitorPK(
                           monitoredSchemaRef: SchemaRef,
                           timestamp: Long)
  extends ApiModel[ModelMonitorPK] with GenUID[ModelMonitorPK] {
  override val entityType = "MODEL_MONITOR"

  /**
   * Takes the ref's GUID when present, else the guid of its PK; when both are empty, the .get
   * throws NoSuchElementException.
   */
  override val uidFields: Map[String, String] = Map(
    "monitoredSchemaRef" -> monitoredSchemaRef.byGUID.getOrElse(monitoredSchemaRef.byPK.get.guid),
    "timestamp" -> timestamp.toString
  )

  lazy val compact = copy(monitoredSchemaRef = monitoredSchemaRef.compact)
}
