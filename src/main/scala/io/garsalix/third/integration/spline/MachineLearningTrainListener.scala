package io.garsalix.third.integration.spline

import io.garsalix.dam.lineage.spark.lineage.{DamEntitiesApiWrapper, DataLineageReportForModel}
import io.garsalix.dam.model.{Model, ModelPK}
import io.garsalix.third.integration.h2o.{H2oModelSaveHandler, H2oModelSavedEvent}
import io.garsalix.third.integration.ml.{H2OMachineLearningModelTrainedAndSaved, MachineLearningModelTrained, Notified}
import io.garsalix.third.integration.spline.utils.spline.DamQueryExecutionEventHandler
import io.garsalix.third.integration.{FutureHelper, HDFSPathQualifierWithFallback}
import com.google.common.eventbus.Subscribe
import org.apache.spark.sql.dam.DamFakeInMemDatasource
import org.apache.spark.sql.garsalix.h2o.H2oCustomSparkInputResolver
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{Column, Dataset, SparkSession, functions}
import org.apache.commons.configuration.Configuration

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try
import scala.util.control.NonFatal

/**
 * Being transient, sparkSession is skipped by Java serialization and is null after
 * deserialization.
 */
final case class HarvestReportForH2o(result:DataLineageReportForModel, @transient sparkSession:SparkSession)

// GARSALIX: listener of events where we learn ML model was trained
//   2 kinds of events are expected:
//   MachineLearningModelTrained
//     -- for spark ML models
//   H2OMachineLearningModelTrainedAndSaved
//     -- for H2O ML models
class MachineLearningTrainListener(
                                    applicationId:String,
                                    queryExecutionEventHandler: DamQueryExecutionEventHandler,
                                    configuration: Configuration
                                  )(implicit apiWrapper:DamEntitiesApiWrapper)
  extends DamLogging
{

  log.debug(s"""| Starting listening for machine learning train event
                | - ${applicationId}
                |""".stripMargin)

  // TODO - handle DAM not installed

  // GARSALIX: contrary to SaveToDataSource event, train events it seems, are not threaded, so we can actually use onSuccess and onFailure
  @Subscribe
  def modelTrained(event:MachineLearningModelTrained): Unit = {
    try {
      log.debug(s"Received event: ${event}")
      // Events from other Spark applications are ignored.
      if (applicationId == event.applicationId) {
        // contrary to mlflow (spline), we know exactly that the training and saving were separate, so we shouldn't need to search for the input datasets needed to train the models,
        // or at least the input datasets for train and saving should match... but there is no datasource attached to the "model" for linking them to the "right" dataframe,
        // for instance if y is been build from several input datasets
        log.debug(
          s"""|
                      |Found MachineLearningModelTrained event that apparently looks linked to spark write event with
                      |  - ${applicationId}
                      |""".stripMargin)
        // GARSALIX: resulting ML model
        // TODO - ok model name?
        val model = Model(ModelPK(event.modelClassName))
        // register listener to link ML training and save event
        val trainQueryExecution = event.ds.sparkSession.sessionState.executePlan(event.ds.queryExecution.analyzed)
        val modelSaveListener = new MachineLearningSaveListener(applicationId, model, trainQueryExecution)
        // The listener is registered before the train query is reported, so any save event posted
        // from then on reaches it.
        Notified.eventBus.register(modelSaveListener)
        modelSaveListener.complete
          // expect it to be fast, as the train already finished...
          // TODO - timeout -> maybe configurable failure/success event on timeout?
          .onComplete{ _ =>
            // unregister anyway
            Notified.eventBus.unregister(modelSaveListener)
          }(apiWrapper.Implicits.implicitEc)
        log.debug(" ----- TRAIN : before calling processQueryExecution with queryExecution : " + trainQueryExecution)
        // GARSALIX: alternatively we could build the lineage here, without saying there is an output, and keep it in memory until we see the target variable to be used... assuming atomicity of training
        queryExecutionEventHandler.onSuccess(funcName = "train", trainQueryExecution, durationNs = 0)
        log.debug(" ----- AFTER TRAIN ----")
      }
    }
    catch {
      // Errors are logged and not rethrown, so they never reach the event bus dispatcher.
      case e: Exception =>
        log.error(s"Can't handle event ${event}", e)
    }
  }

  @Subscribe
  def h2oModelTrainedAndSaved(event:H2OMachineLearningModelTrainedAndSaved): Unit = {
    try {
      implicit val ec = apiWrapper.executionContext
      damLogInfo("h2oModelTrainedAndSaved: " + event)
      val modelInfo = H2oModelSaveHandler.parseH2oEvent(event.modelInfoJson)

      // FIXME! proper feature flag usage
      val f:Future[Unit] = if (modelInfo.isPipelineTraining || !modelInfo.createVirtualTrainingDatasource) {
        reportH2oWithoutIntermediaryDs(event, modelInfo)
      } else {
        reportH2oWithIntermediaryDs(event, modelInfo)
      }

      // Failures are only logged; the Future is still registered to be awaited.
      f.onFailure({
        case NonFatal(err) =>
          damLogError("DAM H2O + spark events collector failure", err)
      })(ec)
      DamClientActorSystem.registerFutureToAwait(f)
      damLogInfo("h2oModelTrainedAndSaved: done")
    } catch {
      case NonFatal(e) =>
        damLogError("Can't handle event " + event, e)
    }

  }

  // GARSALIX: Relax matching: a Spark source may match a H2O one which has a suffix starting with `.` and end with a number.
  //   This is for the case where there's an explicit `input_cols_names` specified in the H2O models and no column list in the spark datasource
  def complexSparkColumnMatchesH2o(sparkCol: String, h2oCol: String): Boolean = h2oCol.startsWith(sparkCol) &&
    h2oCol.substring(sparkCol.length).matches("^(\\.[.0-9]*)?$")

  def filterOnlyUsedH2oColumns(df: Dataset[_], h2oUsedColumns: Set[String]): Dataset[_] = {
    import functions.col

    // An empty set of used fields leaves the dataset unfiltered, with all columns kept.
    if (h2oUsedColumns.nonEmpty) {
      val sparkColumns = df.columns.toSet
      // The part of h2o columns that exactly match some Spark columns
      val sameColumns = h2oUsedColumns & sparkColumns
      // The part of h2o columns that don't *exactly* match any Spark columns
      val onlyH2oColumns = h2oUsedColumns.diff(sameColumns)
      // The part of spark columns that don't *exactly* match any H2O columns
      val onlySparkColumns = sparkColumns.diff(sameColumns)
      // Try harder to match by making exceptions for H2O-added suffixes of column names valid
      val partiallyMatchingSparkColumns = onlySparkColumns.filter {
        // Only Spark columns without an exact match are tried here, so each column ends up in at
        // most one of the two sets unioned below.
        sparkCol => onlyH2oColumns.exists(h2oCol => complexSparkColumnMatchesH2o(sparkCol, h2oCol))
      }

      val usedSparkColumns = sameColumns.union(partiallyMatchingSparkColumns).toSeq.map(colName => col(colName))
      damLogInfo(
        s"""in filterOnlyUsedH2oColumns:
                      |- sparkColumns: $sparkColumns
                      |- onlySparkColumns: $onlySparkColumns
                      |- partiallyMatchingSparkColumns: $partiallyMatchingSparkColumns
                      |- usedSparkColumns: $usedSparkColumns
                      |""".stripMargin)

      // If no H2O column matches either exactly or by suffix, the result has zero columns.
      df.select(usedSparkColumns: _*)
    } else {
      df
    }
  }

  def reportH2oWithIntermediaryDs(event: H2OMachineLearningModelTrainedAndSaved, modelInfo: H2oModelSavedEvent)(implicit apiWrapper: DamEntitiesApiWrapper, ec:ExecutionContext) = {
    import scala.collection.JavaConverters._
    // Sorting by input name fixes the order in which inputs are reported, whatever order the map
    // iterates in.
    val filteredInputDatasets = event.inputDatasets.asScala.mapValues(filterOnlyUsedH2oColumns(_, modelInfo.getUsedTrainingDatasetFields)).toSeq.sortBy(_._1)
    // the fake save plans are built right away, only the lineage retrieval is deferred to run sequentially
    val thunks = filteredInputDatasets
      .map { case (mlInputName, ds) =>
        damLogInfo("h2oModelTrainedAndSaved: processing input named " + mlInputName)
        val fakeSavePlan = DamFakeInMemDatasource.createFakeInMemSaveCommand(
          ds = ds,
          path = DamFakeInMemDatasource.inMemPath(mlInputName + " input used by " + H2oModelPaths.normalizeModelPath(modelInfo.full_path)),
          format = "H2O Model input (virtual, in-memory)"
        )
        val fakeSaveQe = ds.sparkSession.sessionState.executePlan(fakeSavePlan)
        () => {
          // If no report can be retrieved, this yields None, which the flatten below drops.
          queryExecutionEventHandler.retrieveVirtualDsLineageReport(funcName = "h2o_model_save", fakeSaveQe, durationNs = 0, outputStatsEnabled = true)
            .map(_.map(r => Some(HarvestReportForH2o(result = r, sparkSession = ds.sparkSession))))
            .getOrElse(Future.successful(None))
        }
      }
    val damHarvestResults = FutureHelper.sequentiallyExecute(thunks).map(_.flatten)
    damLogInfo("h2oModelTrainedAndSaved: preparing to process ML save...")
    // If no input produced a report, nothing is sent for the model save and the Future succeeds
    // with unit.
    damHarvestResults.flatMap { harvestResults => harvestResults.toList match {
      case Nil =>
        Future.successful(())
      case first :: rest =>
        // Only the first report's session is used, to get the Hadoop configuration for qualifying
        // paths.
        val pathQualifier = new HDFSPathQualifierWithFallback(first.sparkSession.sparkContext.hadoopConfiguration)
        H2oModelSaveHandler.processH2oModelSave(
          sparkInputResults = harvestResults.map(_.result),
          apiWrapper, modelInfo, configuration
        )(pathQualifier)

    }
    }
  }

  private def makeNullable(column: Column) = {
    // The condition is always true, so each row keeps the wrapped value. The null otherwise branch
    // makes Spark treat the resulting column as nullable.
    functions.when(functions.lit(null).isNull, column).otherwise(functions.lit(null))
  }

  def reportH2oWithoutIntermediaryDs(event: H2OMachineLearningModelTrainedAndSaved, modelInfo: H2oModelSavedEvent)(implicit apiWrapper: DamEntitiesApiWrapper, ec:ExecutionContext) = {
    // Try turns synchronous throws, including sparkInputsRequiredException, into a failed Future.
    // The caller's onFailure then logs them instead of its catch block.
    val result = Try {
      // hack to get columns used by best model
      import scala.collection.JavaConverters._
      val filteredInputDatasets = event.inputDatasets.asScala.mapValues(filterOnlyUsedH2oColumns(_, modelInfo.getUsedTrainingDatasetFields)).toSeq.sortBy(_._1)

      val outDf = filteredInputDatasets.map { case (_, df) =>
        // A struct built from columns is never null, so every row holds the string "true". The
        // value carries no data; it only makes the output column depend on every input column.
        val fakeCombinedInputCols = makeNullable(functions.struct(df.columns.map(functions.col): _*).isNotNull.cast(StringType))
        df.select(fakeCombinedInputCols.as(H2oModelSaveHandler.FAKE_MODEL_OUT_FIELD_NAME))
      }
        .reduceOption((acc, df) => acc.union(df))
        .getOrElse(throw H2oModelSaveHandler.sparkInputsRequiredException)

      damLogInfo("h2oModelTrainedAndSaved: processing fake DF that combines all the input DFs")
      // This only ever adds paths; nothing in this class removes them.
      H2oCustomSparkInputResolver.modelFilePaths = H2oCustomSparkInputResolver.modelFilePaths + modelInfo.full_path
      val fakeSavePlan = DamFakeInMemDatasource.createFakeInMemSaveCommand(
        ds = outDf,
        path = modelInfo.getSanitizedDsPath,
        format = modelInfo.getDatasourceFormat
      )
      val fakeSaveQe = outDf.sparkSession.sessionState.executePlan(fakeSavePlan)
      // FIXME! : keep model trainign code, and model save to disk code *synced*, and not duplicate that code!
      val lineageReportFuture: Future[DataLineageReportForModel] = queryExecutionEventHandler.retrieveVirtualDsLineageReport(funcName = "h2o_model_save", fakeSaveQe, durationNs = 0, outputStatsEnabled = false)
        .getOrElse(throw H2oModelSaveHandler.sparkInputsRequiredException)
      damLogInfo("h2oModelTrainedAndSaved: preparing to process ML save...")
      lineageReportFuture.flatMap { lineageReport =>
        H2oModelSaveHandler.processH2oModelSaveDirect(
          lineageReport,
          modelInfo
        )
      }
    }
    Future.fromTry(result).flatMap(identity)
  }


}

object H2oModelPaths {
  def normalizeModelPath(path: String) = {
    // just try and handle cases for local vs distributed FS as default
    val newPath = if (!path.contains(":")) { //  no URI scheme
      "file:" + path // add file: scheme
    } else {
      path
    }
    io.garsalix.third.integration.DataSourceConv.sanitizeDsPath(newPath)
  }
}
