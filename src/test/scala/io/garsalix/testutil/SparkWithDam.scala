package io.garsalix.testutil

import java.nio.file.{Files, Path}

import io.garsalix.dam.server.DamServerStandIn
import org.apache.spark.sql.catalyst.plans.logical.Command
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.util.QueryExecutionListener
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.json4s._
import org.junit.jupiter.api.Assertions.assertTrue

/**
 * A local Spark session, a temporary directory and an in-process DAM stand-in, shared by the tests
 * of a class (each test class runs in its own JVM).
 */
trait SparkWithDam {
  implicit val formats: Formats = DefaultFormats

  def spark: SparkSession = SparkWithDam.spark
  def dam: DamServerStandIn = SparkWithDam.dam
  def dir: Path = SparkWithDam.dir

  /** A CSV file (first line: the header) in the temporary directory; its path */
  def csv(name: String, lines: String*): String = Files.write(dir.resolve(name), lines.mkString("\n").getBytes).toString

  def readCsv(path: String, session: SparkSession = spark): DataFrame =
    session.read.option("header", "true").option("inferSchema", "true").csv(path)

  /** Reports travel in the background: waits up to a minute for cond */
  def eventually(what: String)(cond: => Boolean): Unit = {
    val deadline = System.currentTimeMillis() + 60000
    while (!cond && System.currentTimeMillis() < deadline) Thread.sleep(200)
    assertTrue(cond, what)
  }

  /**
   * The query execution of the last command that `queries` runs (e.g. a write), as Spark's listeners get it; queries
   * such as a CSV schema inference are skipped, as their events may arrive after the write's
   */
  def written(queries: => Unit): QueryExecution = {
    @volatile var last: QueryExecution = null
    spark.listenerManager.register(new QueryExecutionListener {
      override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit =
        if (qe.logical.isInstanceOf[Command]) last = qe
      override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = ()
    })
    queries
    eventually("a query execution")(last != null)
    last
  }

  /** The value at a dotted path, e.g. at(dataSource, "pk.location") */
  def at(j: JValue, path: String): JValue = path.split('.').foldLeft(j)(_ \ _)

  /** The last segment of the string at path, e.g. "in.csv" for a location */
  def last(j: JValue, path: String): String = at(j, path).extract[String].split('/').last
}

object SparkWithDam {
  lazy val spark: SparkSession = SparkSession.builder().master("local[1]").appName("dam-test")
    .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "1").getOrCreate()
  lazy val dam: DamServerStandIn = DamServerStandIn.start()
  lazy val dir: Path = Files.createTempDirectory("dam-test")
}
