/*
 * Tests the Spark-to-pandas conversion tracker. The report for a filtered and projected CSV
 * DataFrame names its one input with schema, column lineage and stats. A delayed stats reporter
 * gives empty stats when its batch does not arrive within the timeout, but rethrows when the batch
 * future failed.
 */
package io.garsalix.third.integration.dataconversions

import io.garsalix.dam.lineage.spark.lineage.BatchDamEntitiesApiWrapper
import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.testutil.SparkWithDam
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.concurrent.{Future, Promise}
import scala.concurrent.duration._

class SparkToPandasConvTrackerTest extends SparkWithDam {

  @Test
  def toPandasReportGivesInputsWithColumnLineageAndStats(): Unit = {
    spark.track(Some(dam.uri), None, Nil)
    val in = csv("in.csv", "a,b,c", "1,2,x", "3,4,y")
    val df = readCsv(in).filter(col("c") === "x").select(col("a"), (col("b") * 2).as("b2"))
    val Seq(input) = SparkToPandasConvTracker.fetchToPandasReport(df, "pdf", Some("logical-pdf"), 60.seconds).lineage.asScala
    assertEquals(("file:" + in, "csv", 0), (input.ds.name, input.ds.format, input.ds.categories.size))
    assertEquals(Seq("a", "b", "c"), input.schema.fields.asScala.map(_.name))
    // b2 = b * 2 depends on b; c is used only by the filter, so no output column maps to it.
    assertEquals(Map("a" -> Seq("a"), "b2" -> Seq("b")), input.lineage.asScala.mapValues(_.asScala))
    val stats = input.schema.getStats().asScala
    // Stats describe the whole input: 2 rows, a max of 3, and a b mean of (2+4)/2 = 3.
    assertEquals(Seq(2.0, 3.0, 3.0), Seq("nrows", "a.max", "b.mean").map(stats))
  }

  @Test
  def delayedStatsAreEmptyOnlyAfterATimeout(): Unit = {
    val never = DelayedStatsReporter(Some(Promise[BatchDamEntitiesApiWrapper]().future), 100.millis)
    assertEquals(new java.util.HashMap[String, Double](), never.getStats("schema-guid"))
    val failed = DelayedStatsReporter(Some(Future.failed[BatchDamEntitiesApiWrapper](new IllegalStateException)), 100.millis)
    assertThrows(classOf[IllegalStateException], () => failed.getStats("schema-guid"))
  }
}
