/*
 * Tests lineage for H2O predictions. A predict report for a frame and a pipeline model input
 * report are posted on the event bus. They come before the writes that read the H2O frame or apply
 * the MOJO prediction function. Each write's lineage must link the test data columns and the model
 * file to the prediction column.
 */
package io.garsalix.third.integration.h2o

import ai.h2o.sparkling.ml.models.H2OMOJOPredictionModel
import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.testutil.SparkWithDam
import io.garsalix.third.integration.ml.Notified
import org.apache.spark.h2o.converters.H2ODataFrame
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class H2oPredictLineageListenerTest extends SparkWithDam {

  @Test
  def predictionsComeFromTestDataAndModelFile(): Unit = {
    spark.track(Some(dam.uri), None, Nil)
    val test = readCsv(csv("test.csv", "a,b", "1.0,2.0", "3.0,4.0"))
    Notified.eventBus.post(H2OPredictLineageReport(dir.resolve("glm.zip").toString, "hex.glm.GLMModel", Some("zip"), test, "frame1",
      new java.util.ArrayList(java.util.Arrays.asList("predict"))))
    val schema = StructType(Seq("a", "b", "predict").map(StructField(_, DoubleType)))
    // Writing a DataFrame built on frame1, the frame named in the predict report, is the write
    // whose lineage gets the test data and glm.zip as inputs.
    spark.createDataFrame(new H2ODataFrame(spark.sparkContext, "frame1", Seq(Row(1.0, 2.0, 0.5))), schema)
      .write.parquet(dir.resolve("frame").toString)
    Notified.eventBus.post(H2oPipelineModelInputReport("mojo1", "hex.glm.GLMModel", Some("mojo"), dir.resolve("p.mojo").toString))
    // The prediction function of mojo1, the id in the pipeline report, is applied to column a
    // only, so prediction depends on a alone.
    test.withColumn("prediction", udf(new H2OMOJOPredictionModel("mojo1").predictionFunction).apply(col("a")))
      .write.parquet(dir.resolve("pipeline").toString)
    eventually("both lineages")(dam.stored("process-lineage").size == 2)

    val loc = ".byPK.dataSourceRef.byPK.location"
    val flows = dam.stored("process-lineage").flatMap(l => (l \ "pk" \ "dataFlow").children).map(f =>
      Seq(last(f, "fromSchemaRef" + loc), last(f, "toSchemaRef" + loc)) ->
        (f \ "columnDataDependencies").extract[Map[String, Seq[String]]].mapValues(_.toSet)).toMap
    // Each model file feeds its prediction column through a single data column.
    assertEquals(Map(
      Seq("test.csv", "frame") -> Map("a" -> Set("a"), "b" -> Set("b"), "predict" -> Set("a", "b")),
      Seq("glm.zip", "frame") -> Map("predict" -> Set("data")),
      Seq("test.csv", "pipeline") -> Map("a" -> Set("a"), "b" -> Set("b"), "prediction" -> Set("a")),
      Seq("p.mojo", "pipeline") -> Map("prediction" -> Set("data"))), flows)
    val dsFormats = dam.stored("datasources").map(d => last(d, "pk.location") -> (d \ "format").extractOpt[String]).toMap
    assertEquals(Seq(Some("H2O Model: zip hex.glm.GLMModel"), Some("H2O Model: mojo hex.glm.GLMModel")), Seq("glm.zip", "p.mojo").map(dsFormats))
  }
}
