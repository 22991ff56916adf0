/*
 * Converts a Spline execution plan harvested from a Spark write into DAM entities and reports them
 * in batches. The entities are the process, the process run, the input and output data sources and
 * schemas, a process lineage with column dependencies, a lineage run and, optionally, data
 * statistics. DAMLineageDispatcher hands each received plan to a fresh DAMDataLineageWriter, whose
 * store runs asynchronously and is registered with DamClientActorSystem to be awaited.
 * DamLineageHarvesterFactory produces harvesters that survive Spline failures and attach the app
 * name, app id, query execution, function name and column lineage as extra info on the plan.
 * Inputs and outputs found by Spline are merged with fallback harvesting results through
 * DatasourceAndSchema.combineLists, and everything is enqueued into a copy of a batch that already
 * holds the common entities.
 */
package io.garsalix.third.integration.spline

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam.model
import io.garsalix.dam.model.{BatchEntityReportProxy, DataStats, DataStatsPK, LineageRunRef, ModelHelpers, PhysicalLocation, PhysicalLocationRef, ProcessRunPK, Schema, SchemaLineageDependencyDef, SchemaRef}
import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.dam.lineage.spark.lineage.{BatchDamEntitiesApiWrapper, DamEntitiesApiWrapper, DataLineageReportForModel, EnvironnementProvider}
import io.garsalix.third.integration.{DamSplineFixes, DataSourceConv, HDFSPathQualifierWithFallback}
import io.garsalix.third.integration.datasources.{CustomPlanDatasourceInfoExtractor, DatasourcePath}
import io.garsalix.third.integration.datasources.DatasourcePath._
import io.garsalix.third.integration.kpi.fakedatastats.KpiDatastatsExtractor
import io.garsalix.third.integration.ml.Notified
import io.garsalix.third.integration.model.LineageUtils.ProcessLineageHelpers
import io.garsalix.third.integration.spark.datastats.{DataStatsExtractor, QEInputsExtractor}
import io.garsalix.third.integration.rdd.RDDTrackers
import io.garsalix.util.lineage.{ControlFlow, DataFlow, DataFrameLineage, DataFrameLineageService, Flow}
import io.garsalix.util.lineage.DataFrameLineageService.LineageUtil
import org.apache.spark.sql.{DataFrame, SparkSession, functions}
import org.apache.commons.configuration.Configuration
import org.apache.spark.sql.garsalix.H2oPipelineCustomSparkInputResolver
import za.co.absa.spline.producer.model.ExecutionPlan

import scala.concurrent.{Await, Future}
import scala.concurrent.duration.Duration
import scala.util.control.NonFatal

trait PPrintUtils

/**
 * Pairs a DAM data source with its optional schema and keeps the path as first extracted, because
 * store and getProjectedInputDf look entries up by origDsPath.normalizedPath rather than by the
 * data source location; inputOptions holds reader options that are used only when an input has to
 * be re-read in hackyFallbackReadInputDF.
 */
final case class DatasourceAndSchema(origDsPath: DatasourcePath,
                               ds: model.DataSource,
                               schema: Option[model.Schema],
                               inputOptions: Map[String, String] = Map.empty) {

  /**
   * Enqueues the data source and, when present, its schema into the batch held by the implicit
   * reference, then returns this unchanged so calls can be chained; schema.map is used only for
   * its side effect.
   */
  def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]): DatasourceAndSchema = {
    import ModelHelpers._
    ds.enqueToBatch
    schema.map(_.enqueToBatch)
    this
  }
}

object SeqHelpers {

  implicit class KeyBy[V](m: Seq[V]) {
    /**
     * Indexes a sequence by a key and keeps the first element per key, because groupBy preserves
     * element order inside each group; for Seq(a1, b, a2) keyed by letter, the result maps a to a1
     * and b to b.
     */
    def keyBy[KT](fn: V => KT): Map[KT, V] = {
      m.groupBy(fn).mapValues(_.head)
    }
  }

}

object DatasourceAndSchema {

  /**
   * Merges two lists into one entry per data source location (ds.pk.location). For the data
   * source, origDsPath and inputOptions, the first list wins whenever it has the key; the schema
   * comes from the first list only if that entry has one, otherwise from the second. Example:
   * preferred holds location L with no schema and otherwise holds L with schema S, so the result
   * has preferred's data source together with schema S. Duplicates within one list collapse to
   * their first entry.
   */
  def combineLists(preferred: Seq[DatasourceAndSchema], otherwise: Seq[DatasourceAndSchema]): Set[DatasourceAndSchema] = {
    import SeqHelpers._
    val preferredByKey = preferred.keyBy(_.ds.pk.location)
    val otherwiseByKey = otherwise.keyBy(_.ds.pk.location)
    def getByPath(key: String): DatasourceAndSchema = {
      // The final get cannot fail, because every key passed in comes from the union of the two key
      // sets.
      preferredByKey.get(key).orElse(otherwiseByKey.get(key)).get
    }
    (preferredByKey.keySet ++ otherwiseByKey.keySet).map { key =>
      //TODO we might need to consider doing some alignment of origPath vs. DS.location.path and keep origPath accordingly!
      val origDsPath = getByPath(key).origDsPath
      val ds = getByPath(key).ds
      val schema = preferredByKey.get(key).flatMap(_.schema).orElse(otherwiseByKey.get(key).flatMap(_.schema))
      val inputOptions = getByPath(key).inputOptions
      DatasourceAndSchema(origDsPath, ds, schema, inputOptions)
    }
  }
}

import za.co.absa.spline.harvester.dispatcher.LineageDispatcher

class DAMLineageDispatcher(configuration: Configuration, spark: SparkSession) extends LineageDispatcher with DamLogging with PPrintUtils {

  /**
   * Client shared by every writer this dispatcher creates; its execution context also runs the
   * failure callbacks below.
   */
  implicit val apiWrapper: DamEntitiesApiWrapper = DAMClientFactory.getDAMClient(configuration, spark)

  /**
   * Only logs non-fatal failures of the future; it neither rethrows them nor changes the future's
   * result.
   */
  def reportFailures[T](f: Future[T]): Unit = {
    f.onFailure{
      case NonFatal(err) =>
        damLogError(s"DAM spark events collector failed", err)
    }(apiWrapper.executionContext)
  }

  /**
   * Each plan gets a new writer, so the common entities are rebuilt and reported once per plan.
   * The returned id is a random quoted UUID unrelated to anything stored, and the call returns
   * without waiting for reporting to finish.
   */
  override def send(executionPlan: ExecutionPlan): String = {
    val writer = new DAMDataLineageWriter(configuration)
    val f = writer.store(spark, executionPlan)
    reportFailures(f)
    DamClientActorSystem.registerFutureToAwait(f)
    // Dummy return value
    s""""${UUID.randomUUID().toString}""""
  }

  /**
    * Computes the DAM lineage entities (DataSource, Schema, ProcessRun, Process, LineageRun...) for the given plan
    * without reporting the main entities batch.
    */
  def retrieveVirtualDsLineageReport(executionPlan: ExecutionPlan, outputStatsEnabled: Boolean = true, reportDataStatsBatchAlone: Boolean = true): Future[DataLineageReportForModel] = {
    damLogInfo("DAM is harvesting retrieveVirtualDsLineageReport input plan")
    // Same flow as send but with reportBatch set to false, so the main entities travel inside the
    // returned report instead of being sent; data stats may still be reported on their own when
    // reportDataStatsBatchAlone is true.
    val writer = new DAMDataLineageWriter(configuration)
    val f: Future[DataLineageReportForModel] = writer.store(spark, executionPlan, reportBatch = false, outputStatsEnabled = outputStatsEnabled, reportDataStatsBatchAlone = reportDataStatsBatchAlone)
    reportFailures(f)
    DamClientActorSystem.registerFutureToAwait(f)
    f
  }

  /**
   * Execution events are dropped; all DAM reporting comes from the plan in the other send
   * overload.
   */
  override def send(event: za.co.absa.spline.producer.model.ExecutionEvent): Unit = {
     //ignore
  }

}

import org.apache.spark.sql.dam.{DamFallbackHarvesters, DamSparkHacks}
import za.co.absa.spline.producer.model.{ExecutionEvent, ExecutionPlan}
import za.co.absa.spline.harvester.conf.SplineConfigurer.SplineMode.SplineMode
import za.co.absa.spline.harvester.{HarvestingContext, LineageHarvester, LineageHarvesterFactory}
import za.co.absa.spline.harvester.iwd.IgnoredWriteDetectionStrategy
import za.co.absa.spline.harvester.extra.UserExtraMetadataProvider
import org.apache.spark.sql.execution.{QueryExecution, SparkPlan}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import SplineTypesafeWrappers._

import scala.util.Try

/**
 * Keys under which damHarvester stores extra info on the execution plan; under SparkQueryExecution
 * the QueryExecution object itself is stored, not a string.
 */
object DamExtraInfoKeys {
  val AppName = "AppName"
  val AppId = "AppId"
  val LogicalPlan = "LogicalPlan"
  val AttributeLineage = "AttributeLineage"
  val SparkQueryExecution = "QueryExecution"
  val QeFuncName = "funcName"
}

class DamLineageHarvesterFactory (session: SparkSession, splineMode: SplineMode, iwdStrategy: IgnoredWriteDetectionStrategy, userExtraMetadataProvider: UserExtraMetadataProvider)
  extends LineageHarvesterFactory(session, splineMode, iwdStrategy, userExtraMetadataProvider) with DamLogging {

import za.co.absa.spline.harvester.builder.dsformat.PluggableDataSourceFormatResolver
import za.co.absa.spline.harvester.plugin.registry.AutoDiscoveryPluginRegistry
import za.co.absa.spline.harvester.builder.write.PluggableWriteCommandExtractor
import za.co.absa.spline.harvester.builder.read.PluggableReadCommandExtractor

  // Built once per factory and shared by the plugin registry and both command extractors, which
  // damHarvester also passes on to DamSplineFixes.
  private val pathQualifier = new HDFSPathQualifierWithFallback(session.sparkContext.hadoopConfiguration)
  private val pluginRegistry: AutoDiscoveryPluginRegistry = new AutoDiscoveryPluginRegistry(pathQualifier, session)
  private val dataSourceFormatResolver = new PluggableDataSourceFormatResolver(pluginRegistry)
  private val writeCommandExtractor = new PluggableWriteCommandExtractor(pluginRegistry, dataSourceFormatResolver)
  private val readCommandExtractor = new PluggableReadCommandExtractor(pluginRegistry, dataSourceFormatResolver)

  // Always throws, so callers must go through damHarvester, which also needs the QueryExecution
  // and a function name.
  override def harvester(logicalPlan: LogicalPlan, executedPlan: Option[SparkPlan]): LineageHarvester = {
    throw new UnsupportedOperationException("should use DAM implementation instead")
  }

  // Builds a harvester over the analyzed plan whose harvest does not let a Spline exception
  // escape. The base result is wrapped in Try and handed to DamSplineFixes.handleSplineErrors
  // together with qe and funcName, and any plan that comes back is enriched with the extra info
  // from garsalixExtraInfo before being returned with its event.
  def damHarvester(qe: QueryExecution, executedPlan: Option[SparkPlan], session: SparkSession, funcName: String): LineageHarvester = {
    val ctx = HarvestingContext(qe.analyzed, executedPlan, session)

    new LineageHarvester(ctx, splineMode, writeCommandExtractor, readCommandExtractor, iwdStrategy, userExtraMetadataProvider) {
      override def harvest(resultDuration: Try[Duration]): Option[(ExecutionPlan, ExecutionEvent)] = {
        damLogInfo(s"Harvesting... for (funcName=$funcName)")
        // XXX: When Spline internal error, we still want to try to report to DAM!
        val splineResult = Try(super.harvest(resultDuration))
        val splineHarvestResult = new DamSplineFixes(ctx, splineMode, writeCommandExtractor,
          readCommandExtractor, iwdStrategy, userExtraMetadataProvider).handleSplineErrors(splineResult, qe, funcName)
        val result = splineHarvestResult.map { case (plan, event) =>
          (plan.withMoreExtraInfo(garsalixExtraInfo(session, qe, funcName)), event)
        }
        // Logs whether Spline threw and whether it returned a plan; a failed Try counts as no
        // result.
        damLogInfo(s"First Harvesting stage done... Harvesting lib status: (no error: ${splineResult.isSuccess}, did original spline return a result: ${splineResult.map(_.isDefined).getOrElse(false)})")
        result
      }
    }
  }

  // extract extra info, eg garsalix specific: Attribute lineage
  private def garsalixExtraInfo(session: SparkSession, qe: QueryExecution, funcName: String): Map[String, Any] = Map(
      DamExtraInfoKeys.AppName -> session.sparkContext.appName,
      DamExtraInfoKeys.AppId ->  session.sparkContext.applicationId,
      DamExtraInfoKeys.AttributeLineage -> Try(DataFrameLineageService.resolveLineage(qe.logical))
        .recover({
          // A failure to resolve column lineage is logged and recovered instead of being thrown,
          // so the other extra-info entries are still attached.
          case NonFatal(err) =>
            damLogError(s"Error while retrieving column lineage", err)
        })
        .toOption,
      DamExtraInfoKeys.SparkQueryExecution -> qe,
      DamExtraInfoKeys.QeFuncName -> funcName
  )

}

/**
 * Placeholder location used for any data source whose physical location cannot be determined; both
 * of its numeric fields get dummyDouble.
 */
object DefaultEntities {
  val dummyDouble = 123456789.12345679
  // create some default values for things we can't find
  val unknownLocation = model.PhysicalLocation("unknown", dummyDouble, dummyDouble, model.PhysicalLocationPK("unknown", "unknown"))
}

/**
 * Builds and reports the DAM entities for execution plans. Construction already enqueues the
 * environment entities and the unknown location into commonEntitiesApiBatch, which store copies on
 * each call so every report starts from the same common entities.
 */
class DAMDataLineageWriter(configuration: Configuration)(implicit apiWrapper: DamEntitiesApiWrapper) extends DamLogging with DamSplineDatatypeConverters {

  // Reporting common entities, and get some ENVinfo
  val commonEntitiesApiBatch = apiWrapper.toBatchContainer
  /**
   * Runs at construction and needs commonEntitiesApiBatch initialized by the line above; the
   * returned pair feeds the implicit environment provider and the unknown location reference
   * below.
   */
  val (environnementProvider_, unknownLocation) = reportCommonEntities(commonEntitiesApiBatch)

  def reportCommonEntities(entitiesApiBatch: BatchDamEntitiesApiWrapper) = {
    implicit val batchItems = entitiesApiBatch.Implicits.implicitBatchItemsCont

    // The provider is created against the same batch into which the unknown location is enqueued.
    val eprov = EnvironnementProvider.create(configuration, entitiesApiBatch)

    val unknownLoc = DefaultEntities.unknownLocation.enqueToBatch
    (eprov, unknownLoc)
  }
  implicit val environnementProvider: EnvironnementProvider = environnementProvider_
  implicit val unknownLocationRef: PhysicalLocationRef = unknownLocation.toRef

  /**
   * Applies fn only when cond holds and otherwise returns the entity untouched; store uses it to
   * skip enqueueing outputs and the process lineage when reportOutput is false.
   */
  implicit class enqueIfCls[T](entity: T) {
    def enqueIf(cond: Boolean)(fn: T => T): T = {
      if(cond) {
        fn(entity)
      } else {
        entity
      }
    }
  }

  /**
   * Runs the whole conversion inside a Future on the client's execution context, then flattens the
   * inner reporting future. The result completes only after the main batch has been sent, or at
   * once when reportBatch is false. Any exception in the steps below, such as an empty output set,
   * fails the returned future rather than the caller. Data stats are not awaited here; they are
   * exposed through datastatsFuture in the result.
   */
  def store(spark: SparkSession,
            lineage: ExecutionPlan,
            reportBatch: Boolean = true,
            reportDataStatsBatchAlone: Boolean = false, // used if reportBatch is false
            reportOutput: Boolean = true,
            outputStatsEnabled: Boolean = true
  ): Future[DataLineageReportForModel] = {
    // XXX: Here we compute all the Future values for DataLineageReport
    Future {
    // Works on a copy, so entities from this plan never enter the shared common batch used by
    // later calls.
    val mainEntitiesBatch = commonEntitiesApiBatch.mkCopy()
    implicit val _implicitMainBatchEntities = mainEntitiesBatch.Implicits.implicitBatchItemsCont
    val appName = lineage.getAppName
    val appId: String = lineage.getAppId

    val qe = lineage.getQueryExecution
    val funcName = lineage.getFuncName
    val logicalPlan = qe.logical

    val attributeLineage = lineage.getAttributeLineage
    val dataTypes = lineage.getDataTypes
    val attributes = lineage.getAttributes

    damLogInfo(s"Processing DAM query execution for (funcName=$funcName)...")

    // Explicit names from the environment override the Spark application name and id.
    val processName = environnementProvider.explicitProcessName.getOrElse(appName)

    val processRunName = environnementProvider.explicitProcessRunName.getOrElse(appId)
    val process = ModelHelpers.ProcessHelper(model.Process(model.ProcessPK(processName))).enqueToBatch

    // User overrides for input and output data source info, extracted from the query execution;
    // both are logged at warn level on every call.
    val inputDsOverrides = CustomPlanDatasourceInfoExtractor.getInputDatasourceInfoOverrides(spark, qe)
    val outputDsOverride = CustomPlanDatasourceInfoExtractor.getOutputDatasourceInfoOverrides(qe)

    damLogWarn(s"inputDatasourceOverrides: $inputDsOverrides")
    damLogWarn(s"outputDatasourceOverride: $outputDsOverride")

    // dataType is referenced by id in the `attributes` field
    implicit val hdfsPathQualifier = new HDFSPathQualifierWithFallback(spark.sparkContext.hadoopConfiguration)
    // Spline attributes refer to data types by id, so both are indexed by the id string for the
    // schema conversion.
    val datatypeMap = dataTypes.map (x => x.id.toString -> x).toMap
    val attributeMap = attributes.map (x => x.id.toString -> x).toMap
    val splineInputsInfo: Seq[DatasourceAndSchema] = SplineInputsToDamConverter.extractSplineInputs(lineage, inputDsOverrides)(datatypeMap, attributeMap, environnementProvider, unknownLocationRef, hdfsPathQualifier)

    val maybeSplineWriteOp = DamSplineFixes.maybeWriteOp(lineage)

    // At most one output comes from Spline, taken from its write operation; the override for that
    // output, if any, is keyed by the write's output source.
    val splineOutputs: Option[DatasourceAndSchema] = maybeSplineWriteOp.map {
      case writeOp =>
        val dsPath = writeOp.outputSource.toDsPath
        val outputDs = DataSourceConv.toDataSource(
          dsPath,
          // allow user override extract info from plan's output ds
          outputDsOverride.map(writeOp.outputSource -> _).toMap,
          writeOp.getDestinationType
        )(environnementProvider, unknownLocationRef)
        val schema = writeOp.getSchema.map(convertToDamSchema(outputDs, _)(datatypeMap, attributeMap))

        DatasourceAndSchema(dsPath, outputDs, schema)
    }

    // XXX Here we decide if we want to use DAM "fallback"/alternative way of getting input schemas
    val garsalixInputsInfo = if (splineInputsInfo.isEmpty || H2oPipelineCustomSparkInputResolver.fetchAllRegisteredModels.nonEmpty) {
      DamFallbackHarvesters.getInputDatasourcesAndSchemas(logicalPlan, inputDsOverrides)(mainEntitiesBatch)(unknownLocationRef, environnementProvider, hdfsPathQualifier)
    } else {
      Seq.empty
    }

    // combine information from different sources (garsalix preferred)
    val combinedInputs = DatasourceAndSchema.combineLists(splineInputsInfo, garsalixInputsInfo)
    // Spline inputs are passed as the preferred list, so fallback entries only add locations
    // Spline missed or fill in a missing schema. Every input is enqueued, whatever reportOutput
    // says.
    combinedInputs.foreach(_.enqueToBatch()) // report them all
    val inputSchemas = combinedInputs.flatMap(_.schema).toList

    // Fallback output harvesting runs only when Spline produced no write operation, and it
    // receives the input schemas found above.
    val garsalixFallbackOutputs = if (splineOutputs.isEmpty) {
      // XXX: We fallback on generic way of computing entities
      DamFallbackHarvesters.getOutputDatasourcesAndSchemas(logicalPlan, inputSchemas)(mainEntitiesBatch)(unknownLocationRef, environnementProvider, hdfsPathQualifier)
    } else Seq.empty

    val outputs = DatasourceAndSchema.combineLists(splineOutputs.toSeq, garsalixFallbackOutputs)
    // Outputs are enqueued only when reportOutput is true, but they are still used below for
    // lineage and stats.
    outputs.foreach { a =>
      a.enqueIf(reportOutput)(_.enqueToBatch())
    }
    val outputSchemas = outputs.flatMap(_.schema).toList

    val launcher = environnementProvider.getUser
    val codeVersion = environnementProvider.getCodeVersion
    // The run is keyed by the process and the run name, and links the launching user and code
    // version when the environment provides them.
    val processRun = ModelHelpers.ProcessRunHelper(model.ProcessRun(
      ProcessRunPK(processRef = process, qualifiedName = processRunName),
      launchedByUserRef = launcher.map(_.toRef),
      executedCodeVersionRef = codeVersion.map(_.toRef),
      environment = environnementProvider.getRuntimeEnvironment,
      projectsRefs = environnementProvider.getProjects()
    )).enqueToBatch

    // Column lineage comes from the extra info attached at harvest time; when it is absent, the
    // empty lineage yields no column dependencies.
    val dataFrameLineage: DataFrameLineage = attributeLineage.getOrElse(DataFrameLineage.empty)

    damLogInfo(
      s"""dataFrameLineage:
                    |${dataFrameLineage.toString}""".stripMargin)

    if (splineOutputs.toList.size > 1) {
      damLogInfo(s"Current Data flow using `DataFrameLineageService.resolveLineage` will always assume one output/write, while this $logicalPlan has $splineOutputs output datasources and $outputSchemas schemas")
    }
    // XXX we use the first output only, there might be more!
    val outputDatasource = outputs.head
    // Throws when no output has a schema, which also fails the returned future.
    val outputSchema = outputSchemas.head

    // Indexes every input and output by normalized original path, so column lineage can find the
    // data source, and through it the schema, that each input attribute was read from.
    val datasourceLocationMap = (outputs ++ combinedInputs).map( x =>
      x.origDsPath.normalizedPath -> x
    ).toMap

    // Builds, for one kind of flow, a map from input schema to a map from output column name to
    // the input column names it depends on. Input attributes whose name or schema cannot be
    // resolved are logged and dropped. Example: if output attribute 5, named out.total, depends
    // through DataFlow on attribute 7, named in.amount, from a source with schema S, the result is
    // S -> Map(out.total -> Seq(in.amount)); a ControlFlow dependency on 7 is ignored for
    // DataFlow.
    def preps(flow:Flow)= {
      dataFrameLineage.columnLineage.toList.flatMap {
        case (outputAttrId, inputAttrIdFlows) =>
          // Uses apply, so an output attribute id with no qualified name throws.
          val outputColumnName    = dataFrameLineage.outputQualifiedNames(outputAttrId)
          val inputAttrIds        = inputAttrIdFlows.collect {
            // The backquotes make this case match the flow argument instead of binding a new name.
            case (inputAttrId, `flow`) => inputAttrId
          }
          val inputSchemaToColumnNames: Map[Schema, Seq[String]] = inputAttrIds.map {
            inputAttrId =>
              val maybeInputColumnName = dataFrameLineage.inputQualifiedNames.get(inputAttrId)
              val maybeInputDsPath     = dataFrameLineage.columnDataSource.get(inputAttrId)
              // The column's data source path is normalized the same way as the keys of
              // datasourceLocationMap before the lookup.
              val maybeInputDs         = maybeInputDsPath.flatMap{ p => datasourceLocationMap.get(p.toDsPath.normalizedPath) }
              val maybeInputSchema     = maybeInputDs.flatMap(_.schema)
              val res = for {
                inputColumnName <- maybeInputColumnName
                inputSchema     <- maybeInputSchema
              } yield inputSchema -> inputColumnName
              if (res.isEmpty){
                damLogWarn(
                  s"""column lineage is missing something for inputAttrId=$inputAttrId -> outputColumnName=$outputColumnName (outputAttrId=$outputAttrId) flow=$flow
                       |maybeInputColumnName: $maybeInputColumnName
                       |maybeInputDsLocation: $maybeInputDsPath
                       |maybeInputDs:         $maybeInputDs
                       |maybeInputSchema:     $maybeInputSchema
                       |""".stripMargin)
              }
              res
          }.collect {
            case Some(x) => x
          }.groupBy(_._1).mapValues(_.map(_._2))

          inputSchemaToColumnNames.map {
            case (inputSchema, inputNames) =>
              inputSchema -> inputNames.map( inputName =>
                outputColumnName -> inputName
              )
          }
      }.groupBy(_._1).mapValues{
        l => // flatMap _2
          l.flatMap(_._2)
      }.toList.map { case (inputSchema, pairs) =>
        inputSchema -> pairs.groupBy(_._1).mapValues(_.map(_._2))
      }.toMap
    }
    // The same column lineage is split into data dependencies and control dependencies per input
    // schema.
    val dataFlowPreps = preps(DataFlow)
    val controlFlowPreps = preps(ControlFlow)

    def schemasToString(xs: List[Schema]) = xs.map(x => s"`${x.name}`").sorted.mkString(", ")

    // The guard keeps the possibly large maps from being turned into strings unless trace logging
    // is on.
    if (log.underlying.isTraceEnabled)
    {
      log.underlying.trace(
        s"""dataFlowPreps:
                   |$dataFlowPreps""".stripMargin)
    }
    if (log.underlying.isTraceEnabled)
    {
      log.underlying.trace(
        s"""controlFlowPreps:
                   |$controlFlowPreps""".stripMargin)
    }

    // One dependency per input schema, each pointing at the single chosen output schema; the
    // column dependencies are None for an input schema with no resolved column lineage, and with
    // no input schemas dataFlow is empty.
    val dataFlow =
      for {
        i <- inputSchemas
        o <- List(outputSchema) /*data flow from inputs to output*/
      }
      yield SchemaLineageDependencyDef(
        fromSchemaRef = i,
        toSchemaRef = o,
        columnDataDependencies = dataFlowPreps.get(i),
        columnControlDependencies = controlFlowPreps.get(i)
      )

    if (log.underlying.isTraceEnabled)
    {
      log.underlying.trace(
        s"""dataFlow:
                   |$dataFlow""".stripMargin)
    }

    // REPLACE only when Spline reports a non-append write; a missing write operation, as with
    // fallback outputs, counts as APPEND.
    val operationLogic = maybeSplineWriteOp match {
      case Some(writeOp) if !writeOp.append => Some("REPLACE")
      case _ => Some("APPEND")
    }

    // The name lists the backquoted schema names in sorted order, for example Generate `out` from
    // `a`, `b`. The lineage goes through withColumnLineageFallbackIfEmpty with the environment's
    // strategy before it is possibly enqueued.
    val processLineage = enqueIfCls(model.ProcessLineage(
      name = s"Generate ${schemasToString(outputSchemas)} from ${schemasToString(inputSchemas)}",
      operationLogic = operationLogic,
      pk = model.ProcessLineagePK(
        processRef = process,
        dataFlow = dataFlow
      )
    ).withColumnLineageFallbackIfEmpty(environnementProvider.columnLineageFallbackStrategy, inputSchemas, outputSchema))
      // only enqueue this if output is reported!
      .enqueIf(reportOutput) { pl =>
        pl.enqueToBatch
      }

    // Ties this run to the process run and the lineage; the timestamp is part of the key and is
    // requested as a unique value.
    val lineageRun = model.LineageRun(
      pk = model.LineageRunPK(
        processRunRef = processRun,
        lineageRef = processLineage.toRef,
        timestamp = io.garsalix.third.integration.TimeUtils.getCurrentTimestamp(needsUniqueValue = true)
      )
    ).enqueToBatch

    if (log.underlying.isDebugEnabled)
    {
      log.underlying.debug(s"ProcessLineage is :\n$processLineage")
    }

    // For every logged event, also report to extractors-registered eventbus
    Notified.eventBus.post(DataLineageReportForModel(
      processLineage = processLineage,
      lineageRun = lineageRun,
      outputDatasource = outputDatasource.ds,
      outputSchema = outputSchema,
      processRun = processRun,
      dependentEventsBatch = mainEntitiesBatch,
      datastatsFuture = None // datastats not ready yet!
    ))

    // XXX: clone it before adding data stats!
    val baseBatchToUseWithDatastats = mainEntitiesBatch.mkCopy()

    // baseBatchToUseWithDatastats was copied just before this, so the stats batch carries the main
    // entities it refers to. Sending is non-blocking; with reportBatch false nothing is sent here
    // and the entities only travel inside the returned report.
    val reportMainEntitiesFuture = if(reportBatch){
      mainEntitiesBatch.reportToDamAndLogErrorNonBlocking()
    } else {
      Future.successful(())
    }

    damLogInfo("Main DAM entities sent for reporting")

    // Three cases: outputs recognized as KPIs get their stats from KpiDatastatsExtractor;
    // otherwise, when auto datastats are enabled, gatherDatastats runs on the batch's execution
    // context and its inner future is flattened; otherwise nothing is computed. In both computing
    // cases, the stats batch is sent only if reportBatch or reportDataStatsBatchAlone is true.
    val datastatsFuture = if (KpiDatastatsExtractor.isKpi(outputDatasource.ds)) {
      KpiDatastatsExtractor.gatherKpiOutputDatastats(spark, qe, outputDatasource.ds, outputSchema.toRef, lineageRun.toRef,
        reportBatch || reportDataStatsBatchAlone)(baseBatchToUseWithDatastats)
    } else if (environnementProvider.autoDatastatsEnabled) {
      Future {
        // TODO `captureDatastatsErrors` should return Future !
        gatherDatastats(
          spark,
          qe,
          combinedInputs,
          outputDatasource,
          outputSchema.toRef,
          dataFrameLineage,
          lineageRun.toRef,
          inputSchemas,
          environnementProvider.inputDatastatsEnabled,
          environnementProvider.inputDatastatsForOnlyLineageCols,
          outputStatsEnabled = outputStatsEnabled,
          keepInputFilters = environnementProvider.inputDatastatsKeepFilters,
          reportBatch || reportDataStatsBatchAlone
        )(baseBatchToUseWithDatastats)
      }(mainEntitiesBatch.Implicits.implicitEc).flatMap(identity)(apiWrapper.executionContext)
    } else {
      Future.successful(())
    }
    // Register datastats future to await its termination or error
    DamClientActorSystem.registerFutureToAwait(datastatsFuture)

    // The final report holds a fresh copy of the main batch and a datastats future that yields the
    // stats batch once the stats are done; a failure of that future leaves this result unaffected.
    reportMainEntitiesFuture.map(_ => {
      DataLineageReportForModel(
        processLineage = processLineage,
        lineageRun = lineageRun,
        outputDatasource = outputDatasource.ds,
        outputSchema = outputSchema,
        processRun = processRun,
        dependentEventsBatch = mainEntitiesBatch.mkCopy(),
        datastatsFuture = Some(datastatsFuture.map(_ => baseBatchToUseWithDatastats)(mainEntitiesBatch.Implicits.implicitEc))
      )
    })(mainEntitiesBatch.Implicits.implicitEc)
  }(apiWrapper.executionContext).flatMap(identity)(apiWrapper.executionContext)
  }

  /**
   * Inputs and outputs whose path contains in-memory-data: are skipped for stats.
   */
  private def isInMemDataset(path: String) = {
    path.contains("in-memory-data:")
  }

  /**
   * Summarizes how many results are defined; Seq(Some(x), None, Some(y)) gives 2 OK out of 3.
   */
  private def countSuccesses(maybeResults: Seq[Option[_]]) = {
    val total = maybeResults.size
    val numSuccesses = maybeResults.count(_.isDefined)
    s"$numSuccesses OK out of $total"
  }

  /**
   * Blocks the current thread with no timeout; gatherDatastats calls it while already running
   * inside a Future.
   */
  def await[T](future: Future[T]) = {
    Await.result(future, Duration.Inf)
  }

  /**
   * Computes output stats, then input stats, and enqueues each as DataStats keyed by schema and
   * lineage run; then it optionally sends the batch and unpersists the output DataFrame. The
   * output and each input are wrapped separately in captureDatastatsErrors so that one failure
   * does not stop the others, and the whole body is wrapped again. If that outer wrapper yields
   * nothing, the result is an already completed future.
   */
  protected def gatherDatastats(spark: SparkSession,
                                qe: QueryExecution,
                                inputDatasources: Set[DatasourceAndSchema],
                                outputDatasource: DatasourceAndSchema,
                                outputSchemaRef: SchemaRef,
                                dataFrameLineage: DataFrameLineage,
                                lineageRunRef: LineageRunRef,
                                inputSchemas: Seq[model.Schema],
                                inputStatsEnabled: Boolean,
                                inputStatsForOnlyLineageCols: Boolean,
                                outputStatsEnabled: Boolean = true,
                                keepInputFilters: Boolean,
                                reportBatch: Boolean = true
                               )
                               (batchDamEntitiesApiWrapper: BatchDamEntitiesApiWrapper)
                               (implicit hdfsPathQualifier: HDFSPathQualifierWithFallback
                               ): Future[Unit] = {
    implicit val _implicitMainBatchEntities = batchDamEntitiesApiWrapper.Implicits.implicitBatchItemsCont

    // TODO filter prod, test_filter, filter, qlik_filter etc from inputStats ?
    DataStatsExtractor.captureDatastatsErrors(outputDatasource.origDsPath.toString) {
        val outDsPath = outputDatasource.origDsPath.toString
        // The status is the Option returned by captureDatastatsErrors; an empty one is logged as a
        // failed calculation and counts as not OK in the summary.
        val outputDatastatsStatus = DataStatsExtractor.captureDatastatsErrors(outDsPath) {
          damLogInfo(s"Starting to calculate DataStats for output $outDsPath")
          // Output stats are computed in parallel from the query execution, and only for outputs
          // that are not in memory when output stats are enabled.
          if (!isInMemDataset(outputDatasource.ds.pk.location) && outputStatsEnabled) {
            await(DataStatsExtractor.statsForQE(spark, qe, outDsPath, inParallel = true)(batchDamEntitiesApiWrapper.Implicits.implicitEc)).map { stats =>
              DataStats(
                pk = DataStatsPK(
                  schemaRef = outputSchemaRef,
                  lineageRunRef = lineageRunRef
                ),
                stats = stats,
                extraAsJson = None
              ).enqueToBatch
            }
          } else {
            damLogInfo(s"DataStats skipped for in-memory output $outDsPath")
          }
          damLogInfo(s"DataStats successfully calculated for output $outDsPath")
        }.orElse({
          damLogInfo(s"DataStats calc failed for output $outDsPath")
          None
        })

        // The plan's input DataFrames and the used columns per path are lazy, so they are built
        // only once an input that is not in memory needs them; both are keyed by normalized path
        // to match origDsPath.normalizedPath.
        val inputDatastatsStatusReport = if (inputStatsEnabled) {
          // Do expensive stats when needed
          lazy val inputDataFramesFromPlan = QEInputsExtractor.extractInputDataFrames(spark, qe, keepFilters = keepInputFilters)
            .withNormalizedDsPathKey
          lazy val usedInputColumnsByPath = getInputColumnsUsedInLineage(dataFrameLineage)
            .withNormalizedDsPathKey

          val inputDatastatsStatuses = inputDatasources.toList
            .map { inputDs =>
              // The DAM location is used for logging and for the in-memory check, while the
              // DataFrame lookup in getProjectedInputDf uses the original path.
              val dsPath = inputDs.ds.pk.location
              DataStatsExtractor.captureDatastatsErrors(dsPath) {
                if (!isInMemDataset(dsPath)) {
                  damLogInfo(s"Trying to calculate DataStats for input $dsPath")
                  val df = getProjectedInputDf(spark, inputDataFramesFromPlan, usedInputColumnsByPath, inputStatsForOnlyLineageCols, inputDs)
                  // Inputs are processed one after another, each blocking until its stats are
                  // done; stats are enqueued only when the input has a schema.
                  val datastats = await(DataStatsExtractor.statsForDF(df, dsPath, inParallel = false)(batchDamEntitiesApiWrapper.Implicits.implicitEc))
                  damLogInfo(s"DataStats successfully calculated for input $dsPath")
                  inputDs.schema.foreach(inputSchema =>
                    datastats.foreach(stats =>
                      // TODO write input schema earlier?
                      DataStats(
                        pk = DataStatsPK(
                          schemaRef = inputSchema.toRef,
                          lineageRunRef = lineageRunRef
                        ),
                        stats = stats,
                        extraAsJson = None
                      ).enqueToBatch
                    )
                  )
                } else {
                  damLogInfo(s"DataStats skipped for in-memory input $dsPath")
                }
              }.orElse {
                damLogInfo(s"DataStats calc failed for input $dsPath")
                None
              }
            }
          countSuccesses(inputDatastatsStatuses)
        } else {
          s"stats disabled"
        }

        damLogInfo(s"DataStats calculation fully finished (inputs: $inputDatastatsStatusReport, output: ${countSuccesses(Seq(outputDatastatsStatus))})")
        // The batch is sent before uncaching, and the send is not awaited here; the returned
        // future tracks it.
        val reportFuture = if(reportBatch) {
          batchDamEntitiesApiWrapper.reportToDamAndLogErrorNonBlocking()
        } else {
          Future.successful(())
        }
        damLogInfo("Trying to automatically uncache the output datasource")
      // Unpersisting blocks, and its errors are captured separately, so a failure here still lets
      // reportFuture be returned.
      DataStatsExtractor.captureDatastatsErrors("[while unpersisting QE]") {
      val df = DamSparkHacks.toDataFrame(spark, qe)
        df.unpersist(true)
        }
        damLogInfo(s"Done: Trying to automatically uncache the output datasource")
        reportFuture
      }.getOrElse(Future.successful(()))

  }

  /**
   * Chooses the DataFrame to compute input stats on: the one already in the plan for this
   * normalized path, otherwise a fresh read from hackyFallbackReadInputDF. When only lineage
   * columns are wanted, it selects the columns recorded for that path and throws
   * IllegalStateException if the path has none recorded.
   */
  def getProjectedInputDf(spark: SparkSession, inputDataFramesFromPlan: Map[String,DataFrame], usedInputColumnsByPath: Map[String,Seq[String]], inputStatsForOnlyLineageCols: Boolean, inputDs: DatasourceAndSchema) = {
    // XXX: Better first try to reuse already loaded inputs, rather than fallback to "own" read
    val dsPath = inputDs.origDsPath.normalizedPath
    val df = inputDataFramesFromPlan.getOrElse(dsPath, {
      damLogInfo(s"Unable to determine input DataFrame for $dsPath input, found only these inputs: ${inputDataFramesFromPlan.mkString("\n")}")
      // XXX: when no DataFrame is found for the input, do a new read
      hackyFallbackReadInputDF(spark, inputDs)
    })
    if (inputStatsForOnlyLineageCols) {
      val usedColumnNames = usedInputColumnsByPath.getOrElse(dsPath, {
        damLogInfo(s"unable to determine input columns for input '$dsPath', input columns are known only for these DSes: ${usedInputColumnsByPath.mkString("\n")}")
        throw new IllegalStateException(s"unable to determine input columns for input '$dsPath'")
      })
      df.select(usedColumnNames.map(colName => functions.col(colName)): _*)
    } else {
      df
    }
  }

  /**
   * Collects, per input data source path, the distinct input columns that any named output column
   * depends on. Example: if o1 depends on (p, a) and (p, b) and o2 depends on (p, a), the result
   * is p -> Seq(a, b); output attributes without a qualified name add nothing.
   */
  def getInputColumnsUsedInLineage(dataFrameLineage: DataFrameLineage): Map[String,Seq[String]] = {
    // XXX: Careful!! Might miss input columns causing their input stats to be in "full-mode" instead of only used columns
    dataFrameLineage.outputQualifiedNames.toSeq
      .flatMap { case (_, outCol: String) =>
        dataFrameLineage.columnDependencies(outCol)
      }
      .groupBy(_.datasourcePath)
      .mapValues(_.map(_.inputColumn).distinct)
  }

  /**
   * Reads an input again when the plan has no DataFrame for it. An RDD tracked for the original
   * path is tried first. Next, csv, parquet and json are read with the stored input options, and
   * avro is read through the com.databricks.spark.avro format without those options. A missing
   * format becomes unknown, which matches no case, and any unmatched format throws
   * IllegalStateException.
   */
  def hackyFallbackReadInputDF(spark: SparkSession, inputDs: DatasourceAndSchema): DataFrame = {
    // XXX: Something kinda hacky with RDD
    object ExtractRddInputDataframe {
      /**
       * Extractor that lets the RDD lookup be the first case of the match; it yields the DataFrame
       * RDDTrackers has for the path, if any.
       */
      def unapply(maybePath: Option[String]) = {
        maybePath.flatMap(p => RDDTrackers.getInputRddDataframe(p, spark.sqlContext))
      }
    }

    // The format is lower-cased before comparison, so CSV or Parquet also match.
    val supportedInputFormats = Set("csv", "parquet", "json")
    val dsPath = inputDs.ds.pk.location
    val inputFormat = inputDs.ds.format.getOrElse("unknown").toLowerCase
    val dsOptions = inputDs.inputOptions
    damLogInfo(s"DS options when trying to get a fallback read plan: $dsOptions")
    // Wrapping the original path in Some lets the first case use the extractor; the later cases
    // always see a Some.
    Some(inputDs.origDsPath.origPath) match {
      case ExtractRddInputDataframe(df) =>
        df
      case Some(origDsPath) if supportedInputFormats.contains(inputFormat) =>
        damLogInfo(s"input extraction from SparkPlan failed for $origDsPath , trying to read in fallback way with $dsOptions")

        spark.read
          .format(inputFormat)
          .options(dsOptions)
          .load(origDsPath)
      case Some(origAvroPath) if inputFormat == "avro" =>
        spark.sqlContext.read.format("com.databricks.spark.avro").load(origAvroPath)
      case _ =>
        damLogInfo(s"input extraction from SparkPlan failed for $dsPath , skipping this input as no fallback exists for input format '$inputFormat'")
        throw new IllegalStateException(s"unable to extract input")
    }
  }

}
