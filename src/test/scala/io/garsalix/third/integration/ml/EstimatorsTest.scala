/*
 * Checks that Estimators turns a fitted Spark ML model into an optional pair of a metrics map and
 * a JSON string. A freshly fitted linear regression gives its summary metrics and JSON that
 * carries pValues. Logistic regression and k-means models, whether fitted here or loaded back from
 * disk, give an empty map and JSON that starts with their class name. A decision tree model gives
 * None.
 */
package io.garsalix.third.integration.ml

import io.garsalix.testutil.SparkWithDam
import io.garsalix.third.integration.model.LinearRegressionModelExtractor
import org.apache.spark.ml.classification.{LogisticRegression, LogisticRegressionModel}
import org.apache.spark.ml.clustering.{KMeans, KMeansModel}
import org.apache.spark.ml.feature.VectorAssembler
import org.apache.spark.ml.regression.{DecisionTreeRegressor, LinearRegression}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

class EstimatorsTest extends SparkWithDam {

  @Test
  def metricsAreExtractedByTheConfiguredExtractorOfTheModelClass(): Unit = {
    val train = new VectorAssembler().setInputCols(Array("x", "y")).setOutputCol("features")
      .transform(readCsv(csv("train.csv", "x,y,label", "1,2,0", "2,1,0", "8,9,1", "9,8,1", "1,1,0", "9,9,1")))
    // The pattern binding throws MatchError if Estimators returns None, so a missing result fails
    // here rather than at an assertion.
    val Some((stats, json)) = Estimators(new LinearRegression().fit(train))
    assertEquals(Set("meanAbsoluteError", "meanSquaredError", "explainedVariance", "numInstances", "rootMeanSquaredError", "r2"), stats.keySet)
    assertTrue(json.startsWith("[[{\"class\":\"org.apache.spark.ml.regression.LinearRegressionModel\"") && json.contains("\"pValues\""), json)
    val (logistic, kmeans) = (new LogisticRegression().fit(train), new KMeans().setK(2).fit(train))
    logistic.save(dir.resolve("logistic").toString); kmeans.save(dir.resolve("kmeans").toString)
    // loaded models carry no training summary
    for (m <- Seq[Any](logistic, kmeans, LogisticRegressionModel.load(dir.resolve("logistic").toString), KMeansModel.load(dir.resolve("kmeans").toString))) {
      val Some((stats, json)) = Estimators(m)
      // The empty map is expected for the freshly fitted logistic and k-means models too, not only
      // for the reloaded ones.
      assertEquals(Map(), stats)
      assertTrue(json.startsWith("[[{\"class\":\"" + m.getClass.getName), json)
    }
    assertEquals(None, Estimators(new DecisionTreeRegressor().fit(train)))
    // The linear regression extractor, given a k-means model, must throw IllegalArgumentException
    // rather than return empty metrics.
    assertThrows(classOf[IllegalArgumentException], () => new LinearRegressionModelExtractor().apply(kmeans))
  }
}
