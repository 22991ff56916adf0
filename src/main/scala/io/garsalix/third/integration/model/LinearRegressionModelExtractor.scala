/*
 * Turns a fitted linear regression model into its training-summary statistics plus a bracketed
 * string of its parameter metadata and an object of per-coefficient arrays.
 */
package io.garsalix.third.integration.model

import org.apache.spark.ml.regression.LinearRegressionModel

import scala.util.Try

class LinearRegressionModelExtractor extends ModelMetadataExtractor {
  val modelClassName = "org.apache.spark.ml.regression.LinearRegressionModel"

  def applyImpl(model: Any) = {
    val lr = model.asInstanceOf[LinearRegressionModel]
    val md = paramsExtractor(lr)
    val summary = lr.summary
    // numInstances is a Long, so it is converted to fit the trait's Map[String, Double] result.
    val stats = Map(
      "meanAbsoluteError"-> summary.meanAbsoluteError
      ,"meanSquaredError"-> summary.meanSquaredError
      ,"explainedVariance"-> summary.explainedVariance
      ,"numInstances"-> summary.numInstances.toDouble
      ,"rootMeanSquaredError"-> summary.rootMeanSquaredError
      ,"r2" ->summary.r2

    )

    // Each array is read inside Try, so one the summary cannot supply is dropped instead of
    // failing, and keys keep this list's order; for example, if only pValues succeeds the result
    // is { "pValues": [0.01,0.2] }.
    val j=List(
      "devianceResiduals"->Try(summary.devianceResiduals.mkString(",")).toOption
      ,"pValues" -> Try(summary.pValues.mkString(",")).toOption
      ,"coefficientStandardErrors" -> Try(summary.coefficientStandardErrors.mkString(",")).toOption
      ,"tValues"->Try(summary.tValues.mkString(",")).toOption
    ).collect{
      case (name,Some(x)) => s""" "$name": [$x] """
    }.mkString("{",",","}")
    // The metadata is followed by the arrays object, e.g. [md,{...}], and with no arrays available
    // the second element is {}.
    stats -> s"[$md,$j]"
  }
}
