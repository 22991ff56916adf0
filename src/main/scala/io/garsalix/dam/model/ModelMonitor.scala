/*
 * A monitor record made of a key plus configuration text in JSON; compact copies it with a
 * compacted key.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class ModelMonitor(
                        pk: ModelMonitorPK,
                        configurationAsJson: String)
  extends ApiModel[ModelMonitor] {
  lazy val compact = copy(pk = pk.compact)
}
