/*
 * Keys stats by process run and timestamp, and gives GenUID its identifying fields.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

case class ProcessRunStatsPK(
    processRunRef: ProcessRunRef,
    timestamp: Long
  ) extends ApiModel[ProcessRunStatsPK] with GenUID[ProcessRunStatsPK] {

  lazy val compact = copy(
    processRunRef = processRunRef.compact)

  override val entityType = "PROCESS_RUN_STATS"

  /**
   * Prefers byGUID, else the guid of byPK; throws if both are None.
   */
  override val uidFields = Map(
    "processRunRef" -> processRunRef.byGUID.getOrElse(processRunRef.byPK.get.guid),
    "timestamp" -> timestamp.toString
  )
}
