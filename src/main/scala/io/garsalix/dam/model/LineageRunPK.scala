/*
 * A lineage run key made of a process run reference, a lineage reference and a timestamp, which
 * also supplies the named fields GenUID uses to identify the run.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID

case class LineageRunPK(processRunRef: ProcessRunRef,
                        lineageRef: ProcessLineageRef,
                        timestamp: Long)
    extends io.swagger.client.core.ApiModel[LineageRunPK]
    with GenUID[LineageRunPK] {
  lazy val compact: LineageRunPK = copy(
    processRunRef = processRunRef.compact,
    lineageRef = lineageRef.compact
  )

  override val entityType: String = "LINEAGE_RUN"
  /**
   * Each reference gives its byGUID value, or else the guid of its byPK key. This val is built
   * when the key is constructed, so a reference with neither set throws NoSuchElementException
   * then.
   */
  override val uidFields: Map[String, String] = Map(
    "lineageRef" -> lineageRef.byGUID.getOrElse(lineageRef.byPK.get.guid),
    "processRunRef" -> processRunRef.byGUID
      .getOrElse(processRunRef.byPK.get.guid),
    "timestamp" -> timestamp.toString
  )
}
