/*
 * Tests the H2O model save handler, driven through the event bus: a trained and saved model is
 * reported with its lineage, model, training and metrics. With a virtual training datasource the
 * CSV flows into an in-memory datasource that then flows into the model file. Without one, the CSV
 * flows straight into the model file.
 */
package io.garsalix.third.integration.h2o

import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.testutil.SparkWithDam
import io.garsalix.third.integration.ml.{H2OMachineLearningModelTrainedAndSaved, Notified}
import org.apache.spark.sql.Dataset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class H2oModelSaveHandlerTest extends SparkWithDam {

  @Test
  def h2oModelReachesDamWithAndWithoutVirtualTrainingDatasource(): Unit = {
    spark.track(Some(dam.uri), None, Nil)
    val data = csv("train.csv", "x,y,z,label", "1,2,3,0", "4,5,6,1")
    // used fields: "x" matches x exactly, "y.1" matches y with H2O's suffix, nothing matches z or label
    def post(model: String, virtual: Boolean, n: Int): Unit = {
      Notified.eventBus.post(H2OMachineLearningModelTrainedAndSaved(
        new java.util.HashMap[String, Dataset[_]](java.util.Collections.singletonMap("train", readCsv(data))),
        s"""{"full_path": "${dir.resolve(model)}", "model_id": "m", "model_class": "hex.tree.gbm.GBMModel", "model_file_format": "zip",
           |"create_virtual_training_datasource": $virtual, "trainings": [{"timestamp": 1600000000000, "main_metrics": {"auc": 0.9},
           |"model_params": "{}", "used_training_dataset_fields": ["x", "y.1"]}]}""".stripMargin))
      eventually(model)(dam.stored("modelMetrics").size == n)
    }
    post("virtual.zip", virtual = true, 1)
    post("direct.zip", virtual = false, 2)

    val loc = ".byPK.dataSourceRef.byPK.location"
    val flows = dam.stored("process-lineage").flatMap(l => (l \ "pk" \ "dataFlow").children).map(f =>
      Seq(at(f, "fromSchemaRef" + loc), at(f, "toSchemaRef" + loc)).map(_.extract[String]) ->
        (f \ "columnDataDependencies").extract[Map[String, Seq[String]]].mapValues(_.toSet)).toMap
    // Locations are the file: URIs of the CSV and of the two model files.
    val (csvAt, virtualAt, directAt) = ("file:" + data, "file:" + dir.resolve("virtual.zip"), "file:" + dir.resolve("direct.zip"))
    val inMem = s"in-memory-data://train input used by $virtualAt"
    // Only x and y appear in the lineage; where the data enters a model file, both feed a single
    // data column.
    assertEquals(Map(Seq(csvAt, inMem) -> Map("x" -> Set("x"), "y" -> Set("y")), Seq(inMem, virtualAt) -> Map("data" -> Set("x", "y")),
      Seq(csvAt, directAt) -> Map("data" -> Set("x", "y"))), flows)
    val dsFormats = dam.stored("datasources").map(d => (d \ "pk" \ "location").extract[String] -> (d \ "format").extractOpt[String]).toMap
    assertEquals(Seq("H2O Model input (virtual, in-memory)", "H2O Model: zip hex.tree.gbm.GBMModel").map(Some(_)), Seq(inMem, virtualAt).map(dsFormats))
    // Both posts give the same model class and only one model is stored, yet each post adds its
    // own training and metrics.
    assertEquals(Seq("H2O Model: hex.tree.gbm.GBMModel"), dam.stored("model").map(m => (m \ "pk" \ "name").extract[String]))
    assertEquals(2, dam.stored("modelTraining").size)
    assertEquals(Seq(Map("auc" -> 0.9), Map("auc" -> 0.9)), dam.stored("modelMetrics").map(m => (m \ "metrics").extract[Map[String, Double]]))
  }
}
