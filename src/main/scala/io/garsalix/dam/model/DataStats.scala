/*
 * Holds named numeric statistics for a DataStatsPK, with optional extra JSON text.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

  case class DataStats(
      pk: DataStatsPK,
      stats: Map[String, Double],
      extraAsJson: Option[String]
  ) extends ApiModel[DataStats] {
    override lazy val compact: DataStats = copy(pk = pk.compact)
  }
