/*
 * Checks, through the shared trait, that a logistic regression model arrived, and returns an empty
 * statistics map plus its parameter metadata inside brackets.
 */
package io.garsalix.third.integration.model

import org.apache.spark.ml.classification.LogisticRegressionModel

class LogisticRegressionModelExtractor extends ModelMetadataExtractor {
  val modelClassName = "org.apache.spark.ml.classification.LogisticRegressionModel"

  def applyImpl(model: Any) = {
    val lr = model.asInstanceOf[LogisticRegressionModel]
    val md = paramsExtractor(lr)
    lazy val summary = lr.summary
    val stats = Map[String, Nothing]()
    stats -> s"[$md]"
  }
}
