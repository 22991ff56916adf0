/*
 * Builds a simple, Java-friendly report of the input datasources, schemas and column lineage
 * behind a Spark DataFrame's toPandas() conversion. fetchToPandasReport points a simulated save of
 * the DataFrame at an in-memory path and passes it to the query-execution handler registered
 * through setQeHander. It then blocks for that handler's report, and SimpleInputsLineageReport
 * flattens the result into records. Data statistics come from a separate future that
 * DelayedStatsReporter waits on only when stats are first requested. If no handler was ever
 * registered, the result is the empty report.
 */
package io.garsalix.third.integration.dataconversions

import java.util.UUID.randomUUID

import io.garsalix.dam.lineage.spark.lineage.{BatchDamEntitiesApiWrapper, DataLineageReportForModel, InternalDatasourceTags}
import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.dam.model.{BatchEntityReport, DataSource, DataSourcePK, FieldDef, Schema}
import io.garsalix.third.integration.h2o.H2oModelSaveHandler
import io.garsalix.third.integration.spline.DamLogging
import io.garsalix.third.integration.spline.utils.spline.DamQueryExecutionEventHandler
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.dam.DamFakeInMemDatasource

import scala.collection.JavaConverters._
import scala.concurrent.{Await, Future, TimeoutException}
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.ref.WeakReference

case class SimplerSchema(id: String, name: String, fields: java.util.List[FieldDef], delayedStats: DelayedStatsReporter) {
    /**
     * Every schema built from one report shares this reporter, so the first getStats call on any
     * of them does the single blocking wait for stats.
     */
    def getStats(): java.util.Map[String, Double] = delayedStats.getStats(id)
}
object SimplerSchema {
    def fromClientType(s: Schema, delayedStats: DelayedStatsReporter) =
        SimplerSchema(s.pk.guid, s.name, s.pk.fields.asJava, delayedStats)
}

case class SimplerDatasource(
    name: String,
    format: String,
    categories: java.util.List[String],
    pk: DataSourcePK
)
object SimplerDatasource {
    def fromClientType(d: DataSource) =
        // An absent format becomes null and absent categories become an empty list, so Java
        // callers get plain values.
        SimplerDatasource(d.name, d.format.orNull, d.categories.getOrElse(Nil).asJava, d.pk)
}

case class SimpleInputDsSchemaAndLineage(ds: SimplerDatasource, schema: SimplerSchema, lineage: java.util.Map[String, java.util.List[String]])

case class DelayedStatsReporter(maybeDatastatsFuture: Option[Future[BatchDamEntitiesApiWrapper]], timeout: Duration) extends DamLogging {
    type StatsT = java.util.Map[String, Double]
    def emptyStatsMap = Map.empty[String, StatsT]
    /**
     * Being lazy, the wait happens once, on first access, and later calls reuse the map; with no
     * stats future the map is simply empty.
     */
    private lazy val extractedStats: Map[String, StatsT] = {
        // wait for the stats up to timeout
        val fetchedExpectedStats = maybeDatastatsFuture.map(_.map(batchWrapper => {
            val batch = batchWrapper.batchItems.get.batch
            import io.garsalix.third.integration.spline.SeqHelpers._
            // Stats are keyed by the schema GUID, and the .get throws if an entry's schema
            // reference has no GUID.
            batch.dataStats.getOrElse(Seq.empty).map(_.entity).keyBy(_.pk.schemaRef.compact.byGUID.get).mapValues(_.stats.asJava)
        })).map(fut => awaitOrElse(fut, emptyStatsMap))
        fetchedExpectedStats.getOrElse(emptyStatsMap)
    }

    /**
     * Only a timeout falls back to the default; a failed future rethrows from Await.result and so
     * escapes from getStats.
     */
    private def awaitOrElse[T](fut: Future[T], default: T): T = {
        try {
            Await.result(fut, timeout)
        } catch {
            case _: TimeoutException =>
                damLogWarn(s".toPandas() stats timed out at ${timeout}")
                default
        }
    }

    /**
     * A schema with no stats gets a new empty map rather than null.
     */
    def getStats(schemaId: String): StatsT = extractedStats.getOrElse(schemaId, new java.util.HashMap[String, Double]())
}

case class SimpleInputsLineageReport(
    lineage: java.util.List[SimpleInputDsSchemaAndLineage],
    delayedStats: DelayedStatsReporter
)
object SimpleInputsLineageReport {
    /**
     * The empty report's reporter has no future, so its stats are always empty and never wait.
     */
    val empty = SimpleInputsLineageReport(Seq.empty[SimpleInputDsSchemaAndLineage].asJava, DelayedStatsReporter(None, 1.second))
    def fromDataLineageReportForModel(result: Option[DataLineageReportForModel], statsTimeout: Duration): SimpleInputsLineageReport =
      result.map(x => fromDataLineageReportForModel(x, statsTimeout)).getOrElse(empty)
    def fromDataLineageReportForModel(result: DataLineageReportForModel, statsTimeout: Duration): SimpleInputsLineageReport = {
        val delayedStatsReporter = DelayedStatsReporter(result.datastatsFuture, (statsTimeout))
        // Both .get calls throw if the dependent batch is missing.
        val batchItems = result.dependentEventsBatch.batchItems.get.batchRef.get
        val allSchemasByGuid = schemasByPk(batchItems)
        val allDsByGuid = datasourcesByPk(batchItems)

        // A flow entry is dropped if its schema GUID or that schema's datasource GUID is not in
        // the batch; for example, three entries with one unknown schema yield two records.
        val lineageEntries = for {
            depEntry <- result.processLineage.pk.dataFlow
            inpSchemaGuid = depEntry.fromSchemaRef.compact.byGUID.get
            inputSchema <- allSchemasByGuid.get(inpSchemaGuid)
            inpDsGuid =  inputSchema.pk.dataSourceRef.compact.byGUID.get
            inputDs <- allDsByGuid.get(inpDsGuid)
        } yield SimpleInputDsSchemaAndLineage(
            ds = SimplerDatasource.fromClientType(inputDs),
            schema = SimplerSchema.fromClientType(inputSchema, delayedStatsReporter),
            lineage = depEntry.columnDataDependencies.getOrElse(Map.empty).mapValues(_.asJava).asJava
        )
        SimpleInputsLineageReport(lineage = lineageEntries.asJava, delayedStatsReporter)
    }

    private def datasourcesByPk(batchItems: BatchEntityReport): Map[String, DataSource] =
        // When several datasources share a GUID, the first one wins; schemasByPk below does the
        // same.
        batchItems.dataSources.getOrElse(Seq.empty).groupBy(_.entity.pk.guid).mapValues(_.head.entity)

    private def schemasByPk(batchItems: BatchEntityReport): Map[String, Schema] =
        batchItems.schemas.getOrElse(Seq.empty).groupBy(_.entity.pk.guid).mapValues(_.head.entity)
}

object SparkToPandasConvTracker {
    /**
     * The reference is weak, so the tracker does not keep the handler alive.
     */
    var maybeQeRef:Option[WeakReference[DamQueryExecutionEventHandler]] = None

    def setQeHander(qeHandler: DamQueryExecutionEventHandler): Unit = {
        maybeQeRef = Some(WeakReference(qeHandler))
    }

    /**
     * @throws RuntimeException if the handler has already been garbage collected
     */
    def withQeHandler[T](fn: DamQueryExecutionEventHandler => Future[T]): Option[Future[T]] = {
        maybeQeRef.map{
            // A reference whose handler has been collected throws instead of returning None.
            case WeakReference(qeHandler) => fn(qeHandler)
            case _ => throw H2oModelSaveHandler.sparkInputsRequiredException
        }
    }

    def fetchToPandasReport(
        df: DataFrame, 
        name: String = randomUUID().toString, 
        logicalName: Option[String] = None,
        timeout: Duration
    ): SimpleInputsLineageReport = {
        // The default name is a random UUID, so every call without an explicit name gets its own
        // in-memory path.
        val path = DamFakeInMemDatasource.inMemPath(s"spark-to-pandas-conversion:${name}")
        InternalDatasourceTags.tagAsInputLineageOnly(path)
        val datasourceType = s"sparkDf.toPandas()"
        val harvestResult = for {
            fakeSaveQe <- df.getFakeSaveQe(path, datasourceType, Some(name), logicalName)
            
            fut <- withQeHandler({ qeHandler => 
                val res =
                    // Output stats and a separate stats batch are turned off, so only input
                    // lineage and its stats are requested.
                    qeHandler.retrieveVirtualDsLineageReport("spark_to_pandas_conv", fakeSaveQe, 0, outputStatsEnabled = false, reportDataStatsBatchAlone = false)
                res.getOrElse { throw H2oModelSaveHandler.sparkInputsRequiredException }
            })
        } yield Await.result(fut, timeout)
        SimpleInputsLineageReport.fromDataLineageReportForModel(harvestResult, timeout)
    }
}
