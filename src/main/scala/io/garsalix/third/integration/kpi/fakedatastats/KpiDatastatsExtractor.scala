/*
 * Decides whether an output datasource is a KPI and reports its numeric values as data statistics.
 * A datasource counts as a KPI when the tag override registered for its location is the KPI tag,
 * which tagAsKpi sets. gatherKpiOutputDatastats turns the query execution into a DataFrame and
 * keeps its numeric columns. fetchAndReportKPIs reads the first row as doubles, queues it as a
 * DataStats entity in the batch container, and can start a non-blocking report.
 */
package io.garsalix.third.integration.kpi.fakedatastats

import io.garsalix.dam.lineage.spark.lineage.{BatchDamEntitiesApiWrapper, InternalDatasourceTags}
import io.garsalix.dam.model.ModelHelpers.DataStatsHelper
import io.garsalix.dam.model.{DataSource, DataStats, DataStatsPK, LineageRunRef, SchemaRef}
import io.garsalix.third.integration.logging.ErrorCapturerUtil
import io.garsalix.third.integration.spark.SparkDatatypesUtil
import io.garsalix.third.integration.spline.DamLogging
import org.apache.spark.sql.dam.DamSparkHacks
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.concurrent.Future

object KpiDatastatsExtractor extends DamLogging {
  val KPI_DATASOURCE_TAG = "KPI"
  val DEFAULT_KPI_DATASOURCE_TYPE = "Business metric (KPI)"

  /**
   * The location string must match the path given to tagAsKpi exactly, because the override is
   * looked up by that string.
   */
  def isKpi(outputDatasource: DataSource): Boolean = {
    InternalDatasourceTags.maybeOverridenValue(outputDatasource.pk.location).contains(KPI_DATASOURCE_TAG)
  }

  def tagAsKpi(path: String): Unit = {
    InternalDatasourceTags.addOverride(path, KPI_DATASOURCE_TAG)
  }

  def gatherKpiOutputDatastats(
                                spark: SparkSession,
                                qe: QueryExecution,
                                outputDatasource: DataSource,
                                outputSchemaRef: SchemaRef,
                                lineageRunRef: LineageRunRef,
                                reportBatch: Boolean = true
                              )(implicit batchDamEntitiesApiWrapper: BatchDamEntitiesApiWrapper): Future[Unit] = {
    // If captureErrors gives back no result, as after an error, getOrElse still hands the caller
    // an already completed future.
    ErrorCapturerUtil.captureErrors("Error when calculating KPIs") {
      damLogInfo("Starting to collect KPIs DataFrame for output " + outputDatasource.pk.location)
      val df = DamSparkHacks.toDataFrame(spark, qe)
      val numericFieldNames = SparkDatatypesUtil.numericFieldNames(df.schema)
      // With no numeric column there are no values to send, so no DataStats entity is queued.
      if (numericFieldNames.nonEmpty) {
        fetchAndReportKPIs(outputDatasource, outputSchemaRef, lineageRunRef, reportBatch, df, numericFieldNames)
      } else {
        damLogWarn("KPI DataFrame did not contain any numerical columns")
        Future.successful(())
      }
    }.getOrElse(Future.successful(()))
  }

  private def fetchAndReportKPIs(
                                  outputDatasource: DataSource,
                                  outputSchemaRef: SchemaRef,
                                  lineageRunRef: LineageRunRef,
                                  reportBatch: Boolean,
                                  df: DataFrame,
                                  numericFieldNames: Array[String]
                                )(implicit batchDamEntitiesApiWrapper: BatchDamEntitiesApiWrapper): Future[Unit] = {
    // Every column is cast to double so that getValuesMap[Double] can read it; an Int value of 3
    // becomes 3.0. limit(1) means only the first row is collected.
    val kpiValues = df
      .select(numericFieldNames.map(col).map(_.cast(DoubleType)): _*)
      .limit(1)
      .collect()
    if (kpiValues.isEmpty) {
      damLogWarn("KPI DataFrame did not contain any rows")
      Future.successful(())
    } else {
      val row = kpiValues.head
      // Keys are the column names, e.g. a revenue column with 12.5 gives Map("revenue" -> 12.5).
      val stats = row.getValuesMap[Double](row.schema.fieldNames)

      // The stats are queued whatever reportBatch says.
      DataStatsHelper(DataStats(DataStatsPK(schemaRef = outputSchemaRef, lineageRunRef = lineageRunRef), stats = stats, extraAsJson = None))
        .enqueToBatch()(batchDamEntitiesApiWrapper.Implicits.implicitBatchItemsCont)
      damLogInfo("Done collecting KPIs for output " + outputDatasource.pk.location + ". Preparing to report KPIs as DataStats...")
      // When reportBatch is false, the queued stats stay in the batch container and are not sent
      // from here.
      val res = if (reportBatch) {
        batchDamEntitiesApiWrapper.reportToDamAndLogErrorNonBlocking()
      } else {
        Future.successful(())
      }
      damLogInfo("KPIs queued for reporting for output " + outputDatasource.pk.location)
      res
    }
  }

}
