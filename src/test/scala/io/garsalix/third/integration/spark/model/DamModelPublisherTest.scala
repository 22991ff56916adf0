package io.garsalix.third.integration.spark.model

import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.testutil.SparkWithDam
import org.apache.spark.ml.classification.LogisticRegression
import org.apache.spark.ml.clustering.KMeans
import org.apache.spark.ml.feature.VectorAssembler
import org.apache.spark.ml.regression.LinearRegression
import org.apache.spark.ml.util.MLWritable
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

/** Spark ML classes are instrumented before they load (this JVM runs only this test) */
class DamModelPublisherTest extends SparkWithDam {
  /**
   * Being lazy, the CSV is written once, on first use, while train rebuilds the assembled
   * DataFrame on every call.
   */
  private lazy val data = csv("train.csv", "x,y,label", "1,2,0", "2,1,0", "8,9,1", "9,8,1", "1,1,0", "9,9,1")
  private def train = new VectorAssembler().setInputCols(Array("x", "y")).setOutputCol("features").transform(readCsv(data))

  @Test
  def fittedAndSavedModelsReachDamWithTrainingLineageAndMetrics(): Unit = {
    DamModelPublisher.activate
    spark.track(Some(dam.uri), None, Nil)
    def save(model: MLWritable, name: String, n: Int): Unit = {
      model.write.save(dir.resolve(name).toString)
      // The metrics count grows by one per save (1, then 2, then 3), so waiting for the exact
      // count ties each wait to its own model.
      eventually(s"metrics of $name")(dam.stored("modelMetrics").size == n)
    }
    // no lambda returns a model: JUnit's look at this class's methods would load its class early
    save(new LinearRegression().fit(train), "lr", 1)
    save(new LogisticRegression().fit(train), "logreg", 2)
    save(new KMeans().setK(2).fit(train), "kmeans", 3)
    val classes = Seq("regression.LinearRegressionModel", "classification.LogisticRegressionModel", "clustering.KMeansModel")
      .map("org.apache.spark.ml." + _)
    // Models are reported under their fully qualified class names.
    assertEquals(classes.toSet, dam.stored("model").map(m => (m \ "pk" \ "name").extract[String]).toSet)
    assertEquals(3, dam.stored("modelTraining").size)
    val metrics = dam.stored("modelMetrics").map(m =>
      (m \ "pk" \ "modelTrainingRef" \ "byPK" \ "modelRef" \ "byPK" \ "name").extract[String] -> (m \ "metrics").extract[Map[String, Double]]).toMap
    // Only the linear regression metrics contain r2; the logistic and k-means metrics must lack
    // it.
    assertEquals(Seq(true, false, false), classes.map(metrics(_).contains("r2")))
    // training data -> in-memory training set -> saved model data
    val flows = dam.stored("process-lineage").flatMap(l => (l \ "pk" \ "dataFlow").children).map(f =>
      Seq("fromSchemaRef", "toSchemaRef").map(s => (f \ s \ "byPK" \ "dataSourceRef" \ "byPK" \ "location").extract[String]))
    // Each saved model needs a flow that ends at its data directory and whose source is in turn
    // the target of a flow from the CSV file.
    for (name <- Seq("lr", "logreg", "kmeans")) assertTrue(flows.exists {
      case Seq(from, to) => to.endsWith(s"/$name/data") && flows.contains(Seq("file:" + data, from))
    }, name)
  }
}
