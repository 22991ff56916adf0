/*
 * Checks, through the shared trait, that a KMeans model arrived, and returns no statistics plus
 * its parameter metadata inside brackets.
 */
package io.garsalix.third.integration.model

import org.apache.spark.ml.clustering.KMeansModel

class KMeansModelExtractor extends ModelMetadataExtractor {
  val modelClassName = "org.apache.spark.ml.clustering.KMeansModel"

  def applyImpl(model: Any) = {
    val km = model.asInstanceOf[KMeansModel]
    val md = paramsExtractor(km)
    lazy val summary = km.summary
    // Always empty, so callers get no numeric statistics for clustering models.
    val stats = Map[String, Nothing]()
    stats -> s"[$md]"
  }
}
