/*
 * Registers an H2O predict lineage report for frame "frame1", built on a CSV-backed DataFrame. It
 * then checks that a DataFrame over that H2O frame resolves its lineage to the CSV columns, and
 * for prediction columns to the model's data as well.
 */
package org.apache.spark.sql.garsalix.h2o

import java.nio.file.Files

import io.garsalix.testutil.SparkWithDam
import io.garsalix.third.integration.h2o.{H2OPredictLineageReport, H2oPredictLineageListener, H2oPredictLineageListenerImpl}
import io.garsalix.util.lineage.{DataFrameLineage, DataFrameLineageService}
import io.garsalix.util.lineage.DataFrameLineageService.LineageUtil
import org.apache.spark.h2o.converters.H2ODataFrame
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class H2oCustomSparkInputResolverTest extends SparkWithDam {

  @Test
  def predictionsOfARegisteredFrameComeFromTheTestDataAndTheModel(): Unit = {
    import SparkWithDam.spark.implicits._
    val dir = Files.createTempDirectory("h2o-test").toString
    // Writing the test data gives testData a real file source that the lineage can point to.
    Seq((1.0, 2.0)).toDF("a", "b").write.mode("overwrite").option("header", "true").csv(dir)
    val testData = spark.read.option("header", "true").csv(dir)
    val event = H2OPredictLineageReport("/models/m.zip", "hex.glm.GLMModel", None, testData, "frame1",
      new java.util.ArrayList(java.util.Arrays.asList("predict")))
    // The resolver is registered before lineage is resolved, so the relation over H2ODataFrame can
    // be tied to the report.
    H2oPredictLineageListener.registerLineageResolver()
    H2oPredictLineageListenerImpl.h2oRegisterPredictLineage(event)
    val schema = StructType(Seq("a", "predict", "predict0").map(StructField(_, DoubleType)))
    val frame = spark.createDataFrame(new H2ODataFrame(spark.sparkContext, "frame1", Nil), schema)
    def sources(lineage: DataFrameLineage, column: String) =
      // A trailing slash is removed from each data source path, so the CSV directory compares
      // equal with or without it.
      lineage.columnDependencies(column).map(d => d.datasourcePath.stripSuffix("/") + "#" + d.inputColumn).toSet

    val lineage = DataFrameLineageService.resolveLineage(frame.queryExecution.analyzed)
    val csv = "file:" + dir + "#"
    val model = event.getSanitizedModelPath + "#data"
    // a exists in the test data, so it maps to the CSV's a alone.
    assertEquals(Set(csv + "a"), sources(lineage, "a"))
    // Each prediction column depends on every test data column plus the model's data, given as
    // "#data" on the sanitized model path.
    assertEquals(Set(csv + "a", csv + "b", model), sources(lineage, "predict"))
    assertEquals(Set(csv + "a", csv + "b", model), sources(lineage, "predict0"))
    // a write without predictions does not read the model
    val noPredictions = DataFrameLineageService.resolveLineage(frame.select("a").queryExecution.analyzed)
    // Selecting only a leaves the model out, so the CSV directory is the only data source.
    assertEquals(Set(csv.stripSuffix("#")), noPredictions.columnDataSource.values.map(_.stripSuffix("/")).toSet)
  }
}
