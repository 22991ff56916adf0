/*
 * Computes per-column statistics for a Spark DataFrame asynchronously and returns them as a flat
 * map from "column.stat" names to doubles. statsForDF starts three futures: a total row count, a
 * summary of the numeric columns and a summary of the non-numeric columns. Both summaries share
 * the count future, so each column's null count can be derived as total rows minus Spark's
 * non-null count. Each summary collects the rows of Spark's summary output and turns every cell
 * into a double through toDamStat, dropping values that do not parse or are NaN. A failure in
 * either summary is logged and replaced by an empty map, so the row count is still returned.
 */
package io.garsalix.third.integration.spark.datastats

import io.garsalix.third.integration.logging.ErrorCapturerUtil
import io.garsalix.third.integration.spark.SparkDatatypesUtil
import io.garsalix.third.integration.spline.DamLogging
import org.apache.spark.sql.dam.{DamSparkHacks, Spark2_2_0StatFunctions}
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.NumericType
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try
import scala.util.control.NonFatal

object DataStatsExtractor extends DamLogging {

  val NOT_NULL_SPARK_STAT = "count"
  val DAM_NULL_ROWS_STAT = "nullrows"
  val DAM_NUM_ROWS_STAT = "nrows"

  /**
   * Keys are the stat names Spark writes in the "summary" column and are also the stats requested;
   * values are the output names, so "50%" becomes "median" and "count" becomes "nrows".
   */
  val NUMERIC_STAT_NAMES_MAP = Map(
    NOT_NULL_SPARK_STAT -> DAM_NUM_ROWS_STAT,
    "stddev" -> "stddev",
    "mean" -> "mean",
    "min" -> "min",
    "max" -> "max",
    "25%" -> "25%",
    "50%" -> "median",
    "75%" -> "75%"
  )

  def captureDatastatsErrors[T](dsInfo: String = "")(fn: => T): Option[T] = {
    ErrorCapturerUtil.captureErrors(s"Unable to get data stats for $dsInfo")(fn)
  }

  def statsForQE(spark: SparkSession, qe: QueryExecution, dsName: String, inParallel: Boolean = false)
                (implicit executionContext: ExecutionContext)
  : Future[Option[Map[String, Double]]] = {
    // Converts the QueryExecution to a DataFrame and then behaves exactly like statsForDF.
    statsForDF(DamSparkHacks.toDataFrame(spark, qe), dsName, inParallel)
  }

  lazy val emptyStats = Map[String, Double]()

  def statsForDF(df: DataFrame, dsName: String, inParallel: Boolean = false)(implicit ec: ExecutionContext): Future[Option[Map[String, Double]]] = {

    val startTs = now

    // These are lazy, so no Spark job starts until a future is first referenced.
    lazy val totalNrowsF = Future(df.count().toDouble)

    lazy val totalNrowsStatsF: Future[Map[String, Double]] = totalNrowsF.map(
      totalNrows => Map(DAM_NUM_ROWS_STAT -> totalNrows)
    )

    lazy val numericStatsF: Future[Map[String, Double]] = calcNumericStats(df, totalNrowsF, dsName).recover {
      // we dont' want to fail all the stats if only numericStats part failed
      case NonFatal(err) =>
        damLogError(s"Unable to get numeric data stats", err)
        emptyStats
    }
    lazy val categoricalStatsF = calcCategoricalStats(df, totalNrowsF, dsName).recover {
      // we dont' want to fail all the stats if only categoricalStatsF part failed
      case NonFatal(err) =>
        damLogError(s"Unable to get categorical data stats", err)
        emptyStats
    }

    // Referencing the lazy vals here starts all three jobs at once. Otherwise the
    // for-comprehension below evaluates each future only after the previous one completes, so the
    // jobs run one after another.
    if (inParallel) {
      totalNrowsF // start now
      numericStatsF // start now
      categoricalStatsF // start now
    }

    // Only the two summaries are recovered, so a failed row count fails the whole returned future.
    for {
      totalNrowsStats <- totalNrowsStatsF
      numericStats <- numericStatsF
      categoricalStats <- categoricalStatsF
    } yield {
      val stats: Map[String, Double] = totalNrowsStats ++ numericStats ++ categoricalStats
      damLogInfo(s"Finished calculating ALL DataStats in ${formatDuration(startTs)} for $dsName")
      if (stats.nonEmpty)
        Some(stats)
      else
        None
    }
  }

  private def calcNumericStats(df: DataFrame, totalNrowsFuture: Future[Double], dsName: String)(implicit ec: ExecutionContext) = {
    damLogInfo("Start calculating numeric DataStats")
    val numericFieldNames = SparkDatatypesUtil.numericFieldNames(df.schema)
    if (numericFieldNames.isEmpty) {
      damLogInfo("Skipped calculating numeric DataStats")
      Future.successful(Map.empty[String, Double])
    } else {
      calcColumnStats(df.select(numericFieldNames.map(col): _*), totalNrowsFuture, numericFieldNames, NUMERIC_STAT_NAMES_MAP, "numeric", dsName)
    }
  }

  private def calcCategoricalStats(df: DataFrame, totalNrowsFuture: Future[Double], dsName: String)(implicit ec: ExecutionContext) = {
    damLogInfo("Start calculating categorical DataStats")
    val nonNumericFieldNames =
      df.schema.fields.filterNot(_.dataType.isInstanceOf[NumericType]).map(_.name)
    if (nonNumericFieldNames.isEmpty) {
      damLogInfo("Skipped calculating categorical DataStats") // e.g. all columns numeric
      Future.successful(Map.empty[String, Double])
    } else {
      // Non-numeric columns request only the count, so they yield just "nrows" and "nullrows"
      // entries.
      calcColumnStats(df.select(nonNumericFieldNames.map(col): _*), totalNrowsFuture, nonNumericFieldNames, Map(NOT_NULL_SPARK_STAT -> DAM_NUM_ROWS_STAT), "categorical", dsName)
    }
  }

  private def formatDuration(startTs: Long): String = {
    val endTs = now
    // For example, 90,000 ms gives "1.500 minutes", while 7,200,000 ms gives 120 minutes and is
    // shown as "2.000 hours".
    val durationMinutes = (endTs - startTs) / 1000L / 60.0
    if (durationMinutes < 60)
      f"$durationMinutes%.3f minutes"
    else {
      val durationHours = durationMinutes / 60.0
      f"$durationHours%.3f hours"
    }
  }

  private def now: Long = System.currentTimeMillis()

  private def calcColumnStats(df: DataFrame,
                              totalNrowsFuture: Future[Double],
                              fieldNames: Array[String],
                              requestedStats: Map[String, String],
                              statsType: String,
                              dsName: String
                             )(implicit ec: ExecutionContext): Future[Map[String, Double]] = {

    val startTs = now

    val sparkStatNames = requestedStats.keys.toSeq
    val numericDf = df.select(fieldNames.map(col): _*)
    // Collecting the summary inside a future lets it run at the same time as the row count passed
    // in.
    val statRowsFuture = Future {
      Spark2_2_0StatFunctions.summary(numericDf, sparkStatNames).collect()
    }
    for {
      totalNrows <- totalNrowsFuture
      statRows <- statRowsFuture
    } yield {
      val numericSummaryStats: Map[String, Double] = statRows.flatMap {
        row =>
          val sparkStatName = row.getAs[String]("summary")
          // A summary name missing from requestedStats throws here, which fails this future;
          // statsForDF then recovers it to an empty map.
          val damStatName = requestedStats(sparkStatName)
          fieldNames.flatMap(colName => toDamStat(row, sparkStatName, damStatName, colName, totalNrows))
      }.toMap
      damLogInfo(s"Finished calculating $statsType DataStats in ${formatDuration(startTs)} for $dsName")
      numericSummaryStats
    }
  }

  /**
   * Summary cells are strings, so each one is parsed before it is stored. For the count row, nulls
   * are added as well: with 100 total rows and a count of 93, the result is col.nrows = 93 and
   * col.nullrows = 7. Any exception inside the Try, such as reading a missing column, yields an
   * empty Seq.
   */
  private def toDamStat(row: Row, sparkStatName: String, damStatName: String, colName: String, totalNrows: Double): Seq[(String, Double)] = {
    Try {
      val statValue = row.getAs[String](colName)
      parseDouble(statValue).toSeq.flatMap {
        statValueDouble: Double =>
          val res = Seq(s"$colName.$damStatName" -> statValueDouble)
          val withNulls = if (sparkStatName == NOT_NULL_SPARK_STAT) {
            // for spark NOT_NULL_SPARK_STAT == count means not-null, so the rest of the rows are nulls
            res ++ Seq(s"$colName.$DAM_NULL_ROWS_STAT" -> (totalNrows - statValueDouble))
          } else {
            res
          }
          // NaN values, for example a standard deviation Spark could not compute, are dropped
          // rather than emitted.
          withNulls.filterNot(_._2.isNaN)
      }
    }.toOption.toSeq.flatten
  }

  /**
   * Text that is not numeric yields None instead of throwing.
   */
  def parseDouble(s: String): Option[Double] = try {
    Some(s.toDouble)
  } catch {
    case NonFatal(_) => None
  }
}
