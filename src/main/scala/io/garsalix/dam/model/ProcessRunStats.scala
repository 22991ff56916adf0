/*
 * Holds one metrics string for a process run at a timestamp, keyed by ProcessRunStatsPK.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class ProcessRunStats(
    pk: ProcessRunStatsPK,
    metrics: String) extends ApiModel[ProcessRunStats] {

  lazy val compact = copy(
    pk = pk.compact)

}
