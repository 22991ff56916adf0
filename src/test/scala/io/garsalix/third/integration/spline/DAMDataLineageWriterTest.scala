/*
 * Covers DatasourceAndSchema.combineLists and the per-session data stats switches. combineLists
 * merges two lists of data sources keyed by location: the first list's entry wins, but it borrows
 * the schema from the second list when it has none. The second test runs five writes, each in a
 * new session tracked under its own process name with its own settings. It then groups the stored
 * data stats by process to see which sources were measured and checks the reported operation
 * logic.
 */
package io.garsalix.third.integration.spline

import io.garsalix.dam.lineage.spark.lineage.ConfKeys
import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.dam.model.{DataSource, DataSourcePK, Schema, SchemaPK}
import io.garsalix.third.integration.HDFSPathQualifierWithFallback
import io.garsalix.third.integration.datasources.DatasourcePath._
import io.garsalix.testutil.SparkWithDam
import org.apache.hadoop.conf.Configuration
import org.apache.spark.sql.functions.col
import org.json4s._
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

class DAMDataLineageWriterTest extends SparkWithDam {

  @Test
  def combinedDatasourcesPreferTheFirstListButFallBackToTheOthersSchema(): Unit = {
    implicit val qualifier: HDFSPathQualifierWithFallback = new HDFSPathQualifierWithFallback(new Configuration())
    def entry(location: String, name: String, withSchema: Boolean) = {
      val ds = DataSource(name, None, None, DataSourcePK(location, DefaultEntities.unknownLocation.toRef))
      // The filter turns the schema into None unless withSchema is true.
      DatasourceAndSchema(location.toDsPath, ds, Some(Schema(name, SchemaPK(ds, Nil))).filter(_ => withSchema))
    }
    // Location a is in both lists, b only in the first and c only in the second.
    val combined = DatasourceAndSchema.combineLists(Seq(entry("a", "spline a", withSchema = false), entry("b", "spline b", withSchema = true)),
      Seq(entry("a", "fallback a", withSchema = true), entry("c", "fallback c", withSchema = true)))
    // a keeps the first list's data source but takes the fallback schema, since its own has none;
    // b keeps its own schema; c comes from the second list alone.
    assertEquals(Set(("spline a", Some("fallback a")), ("spline b", Some("spline b")), ("fallback c", Some("fallback c"))),
      combined.map(e => (e.ds.name, e.schema.map(_.name))))
  }

  /** Per process (one tracked session each): the stats reported per data source (last path segment) */
  private def statsByProcess = dam.stored("dataStats").groupBy(at(_, "pk.lineageRunRef.byPK.processRunRef.byPK.processRef.byPK.qualifiedName"))
    .map { case (JString(process), stats) =>
      // Each process maps the last segment of a location, such as "in.csv", to that source's stats
      // as name-to-number pairs, for example nrows.
      process -> stats.map(s => last(s, "pk.schemaRef.byPK.dataSourceRef.byPK.location") -> (s \ "stats").extract[Map[String, Double]]).toMap
    }

  @Test
  def appendsFallbacksAndDatastatsSwitches(): Unit = {
    val input = csv("in.csv", "a,b,c", "1,1,x", "2,2,y", "3,3,z")
    // A new session per write lets its process name and switches apply to that write only, which
    // is why the input is read through that session too.
    def trackedWrite(process: String, settings: (String, Any)*)(write: org.apache.spark.sql.DataFrame => Unit) = {
      val session = spark.newSession()
      session.track(Some(dam.uri), None, (ConfKeys.ProcessName -> process) +: settings)
      write(readCsv(input, session))
    }
    // With automatic data stats off, nothing is measured, so no-stats is left out of the awaited
    // set of processes.
    trackedWrite("no-stats", ConfKeys.AutoDatastats -> false)(_.write.parquet(dir.resolve("no-stats").toString))
    // With input stats off, only the output source, whose last segment is no-input-stats, is
    // measured.
    trackedWrite("no-input-stats", ConfKeys.InputDatastats -> false)(_.write.parquet(dir.resolve("no-input-stats").toString))
    // Because the filter is kept, the input stats count only the rows with b > 1, so nrows is 2 of
    // 3. Restricting to lineage columns leaves column stats for a (selected) and b (filtered)
    // only.
    trackedWrite("lineage-cols", ConfKeys.InputDatastatsOnlyLineageCols -> true, ConfKeys.InputDatastatsKeepFilters -> true)(
      _.filter(col("b") > 1).select("a").write.parquet(dir.resolve("lineage-cols").toString))
    // Both input and output get stats here, hence the wait for two entries under append.
    trackedWrite("append")(_.write.mode("append").parquet(dir.resolve("append").toString))
    // The noop format writes nothing; only the input is measured, and the lineage target is an
    // in-memory-data location.
    trackedWrite("noop")(_.select("a").write.format("noop").mode("overwrite").save())
    eventually("the data stats")(statsByProcess.keySet == Set("no-input-stats", "lineage-cols", "append", "noop") &&
      statsByProcess("append").size == 2)

    val stats = statsByProcess
    assertEquals(Set("no-input-stats"), stats("no-input-stats").keySet)
    val lineageColsInput = stats("lineage-cols")("in.csv")
    assertEquals(2.0, lineageColsInput("nrows"))
    // Column stat keys have the form column.stat; the part before the dot gives the measured
    // columns, a and b but not c.
    assertEquals(Set("a", "b"), lineageColsInput.keySet.filter(_.contains('.')).map(_.takeWhile(_ != '.')))
    assertEquals(Set("in.csv"), stats("noop").keySet)

    def lineageOf(process: String) = dam.stored("process-lineage").find(at(_, "pk.processRef.byPK.qualifiedName") == JString(process)).get
    assertEquals("APPEND", (lineageOf("append") \ "operationLogic").extract[String])
    val noop = lineageOf("noop")
    // The noop write is reported as APPEND too, although it runs in overwrite mode.
    assertEquals("APPEND", (noop \ "operationLogic").extract[String])
    val Seq(flow) = at(noop, "pk.dataFlow").children
    def location(ref: String) = at(flow, s"$ref.byPK.dataSourceRef.byPK.location").extract[String]
    assertTrue(location("fromSchemaRef").endsWith("/in.csv") && location("toSchemaRef").startsWith("in-memory-data://"))
  }
}
