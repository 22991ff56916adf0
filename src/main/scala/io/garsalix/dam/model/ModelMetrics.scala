/*
 * Holds named numeric metrics and optional JSON-encoded extra metrics and hyperparameters for a
 * composite key; compact copies it with only the key compacted.
 */
package io.garsalix.dam.model

import io.swagger.client.core._

// Entities

case class ModelMetrics(pk: ModelMetricsPK,
                        metrics: Map[String, Double],
                        otherMetricsAsJson: Option[String],
                        hyperParamsAsJson: Option[String]) extends ApiModel[ModelMetrics] {

  lazy val compact: ModelMetrics = copy(pk = pk.compact)
}
