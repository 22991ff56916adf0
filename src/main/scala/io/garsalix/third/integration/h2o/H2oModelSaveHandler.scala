/*
 * Turns a JSON event about a saved H2O model into lineage entities and reports them. parseH2oEvent
 * extracts an H2oModelSavedEvent with json4s. processH2oModelSave then builds a model datasource,
 * a one-field schema and a ProcessLineage that links each Spark input schema to that schema, all
 * enqueued into one batch merged from the inputs' batches. attachModelToOutputDatasource adds the
 * Model and, for each training, a run, a training record and metrics to the same batch.
 * processH2oModelSaveDirect skips the first step, and both callers finish by reporting the batch
 * without blocking.
 */
package io.garsalix.third.integration.h2o

import io.garsalix.dam.lineage.spark.lineage.{EnvironnementProvider, DataLineageReportForModel, DamEntitiesApiWrapper}
import io.garsalix.dam.model.{LineageRun, LineageRunPK, Model, ModelMetrics, ModelMetricsPK, ModelPK, ModelTraining, ModelTrainingPK, ProcessLineage, ProcessLineagePK, Schema, SchemaLineageDependencyDef, SchemaPK}
import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.third.integration.datasources.DatasourcePath._
import io.garsalix.third.integration.{DataSourceConv, HDFSPathQualifierWithFallback, TimeUtils}
import io.garsalix.third.integration.spline._
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.types.DataTypes
import org.apache.commons.configuration.Configuration
import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods._

import scala.concurrent.Future


/**
 * One training entry of the event. The snake_case field names must match the JSON keys, because
 * parseH2oEvent relies on json4s extraction by name. The timestamp sets the order of trainings and
 * seeds each lineage run timestamp.
 */
case class H2oModelTraining(
                        timestamp: Long,
                        main_metrics: Map[String, Double],
                        extra_metrics: Option[String],
                        model_params: Option[String],
                        used_training_dataset_fields: Option[Seq[String]]
                     )

/**
 * The field names are the JSON keys read by parseH2oEvent. Option fields that are missing from the
 * JSON become None. model_class and model_file_format also fulfil the abstract members of
 * H2oModelFileFormatHelpers.
 */
case class H2oModelSavedEvent(
                        full_path: String,
                        model_id: String,
                        model_class: String,
                        model_file_format: Option[String],
                        trainings: Seq[H2oModelTraining],
                        trained_via_pipeline: Option[Boolean],
                        create_virtual_training_datasource: Option[Boolean]
                     ) extends H2oModelFileFormatHelpers {

  /**
   * True only when the field is present and set to true. Both None and Some(false) give false.
   */
  def isPipelineTraining = trained_via_pipeline.contains(true)

  /**
   * For models trained within pipeline means that in the lineage will be
   * a) real ds for model
   * b) virtual ds for training data
   *
   * For free/plain-text modeeling means that:
   * a) real ds for model
   * b) fake in-memory DS for train+test
   * c) no data sources for training data at all
   */
  def createVirtualTrainingDatasource: Boolean =
    create_virtual_training_datasource // defaults to true when the field is absent
    .getOrElse(
      true
    )

  /**
   * This normalized path, not full_path, is the location of the model datasource built in
   * createModelDsWithInMemInputs.
   */
  def getSanitizedDsPath = H2oModelPaths.normalizeModelPath(this.full_path)

  /**
   * Unions the fields over all trainings, so trainings with None add nothing and duplicates
   * collapse. For example, Seq("a","b") and Seq("b") give Set("a","b").
   */
  def getUsedTrainingDatasetFields = trainings.flatMap(_.used_training_dataset_fields).flatten.toSet
}

object H2oModelNaming {
  /**
   * For example, Some("mojo") with "GBM" gives "H2O Model: mojo GBM". None gives "H2O Model:
   * unknown file type of  GBM", with two spaces, because the fallback ends in a space.
   */
  def getDatasourceFormat(modelClass: String, modelFileFormat: Option[String]): String = {
    s"H2O Model: ${modelFileFormat.getOrElse("unknown file type of ")} ${modelClass}"
  }

  def getModelName(modelClass: String): String = {
    s"H2O Model: ${modelClass}"
  }
}

/**
 * Lets any type that exposes a model class and file format get the same naming as H2oModelNaming.
 */
trait H2oModelFileFormatHelpers {
  def model_class: String
  def model_file_format: Option[String]

  def getDatasourceFormat: String = H2oModelNaming.getDatasourceFormat(model_class, model_file_format)
  def getModelName: String = H2oModelNaming.getModelName(model_class)
}

object H2oModelSaveHandler extends DamLogging with DamSplineDatatypeConverters {

  /**
   * A def, so each call builds a fresh exception. It is thrown when there is no Spark input report
   * to take the process run from.
   */
  def sparkInputsRequiredException = {
    new RuntimeException("currently H2O jobs without Spark inputs are not supported")
  }

  val FAKE_MODEL_OUT_FIELD_NAME = "data"
  /**
   * The model's output schema is a single string column named "data". The column dependencies
   * built later are keyed on this name.
   */
  val MODEL_OUT_FIELDS_SPARK_EXPRS = List(
    AttributeReference(FAKE_MODEL_OUT_FIELD_NAME, DataTypes.StringType)()
  )
  val MODEL_OUT_FIELDS = sparkAttributesToSchema(MODEL_OUT_FIELDS_SPARK_EXPRS)

  /**
   * Builds the model datasource, its schema and its lineage, enqueuing them into the merged batch,
   * and returns them as a report. It needs at least one Spark input report, or it throws
   * sparkInputsRequiredException.
   */
  private def createModelDsWithInMemInputs(
                                   sparkInputResults: Seq[DataLineageReportForModel],
                                   defaultApiWrapper: DamEntitiesApiWrapper,
                                   modelInfo: H2oModelSavedEvent,
                                   configuration: Configuration
                                 )
                                 (implicit hdfsPathQualifier: HDFSPathQualifierWithFallback): DataLineageReportForModel = {

    damLogInfo(s"h2oModelTrainedAndSaved: sparkInputs: ${sparkInputResults.map(_.outputDatasource.name)} ; model info: ${modelInfo}")
    // Merges every input's batch pairwise, so that all entities end up in one batch that can be
    // reported once. With no inputs it uses the default wrapper's batch, and the process-run
    // lookup below then throws.
    val entitiesBatchOption = sparkInputResults.map(_.dependentEventsBatch).reduceOption(_.combineWith(_))
    val entitiesBatch = entitiesBatchOption.getOrElse(defaultApiWrapper.toBatchContainer)
    import entitiesBatch.Implicits._
    implicit val environnementProvider = EnvironnementProvider.create(configuration, entitiesBatch)

    val mlInputSchemas = sparkInputResults.map(_.outputSchema)
    damLogInfo("mlInputSchemas: " + mlInputSchemas)
    damLogInfo("reporting H2O ModelSave to DAM")

    damLogInfo(s"parsed model info: ${modelInfo}")

    // The process run and the lineage run come from the first input only. The runs of the other
    // inputs are not used.
    val processRun = sparkInputResults.headOption.map(_.processRun).getOrElse({
      throw sparkInputsRequiredException
    })
    val lineageRun = sparkInputResults.headOption.map(_.lineageRun).getOrElse({
      throw sparkInputsRequiredException
    })

    // The unknown location is enqueued first because the model datasource built next refers to it.
    val physicalLocationRef = DefaultEntities.unknownLocation.enqueToBatch.toRef
    val modelOutputDs = DataSourceConv.toDataSource(modelInfo.getSanitizedDsPath.toDsPath, maybeSourceType = Some(modelInfo.getDatasourceFormat), isModel = true)(environnementProvider, physicalLocationRef).enqueToBatch

    // output schema
    val modelOutputSchema = Schema(
      name = s"Schema: ${modelOutputDs.name}",
      pk = SchemaPK(
        dataSourceRef = modelOutputDs.toRef,
        fields = MODEL_OUT_FIELDS
      )
    ).enqueToBatch

    // One dependency definition per Spark input. For input fields id and age, modelFieldDeps is
    // Map("data" -> Seq("id","age")), and it serves as both the data and the control dependencies.
    val modelTrainDataFlow = sparkInputResults.map(sparkInputInfo => {
      val modelInputSchema = sparkInputInfo.outputSchema

      // every model output field depends on all fields of the input schema
      val modelFieldDeps = Some(
        MODEL_OUT_FIELDS.map(modelOutField =>
          modelOutField.name -> modelInputSchema.pk.fields.map(_.name)
        ).toMap
      )

      SchemaLineageDependencyDef(
        fromSchemaRef = modelInputSchema.toRef,
        toSchemaRef = modelOutputSchema.toRef,
        columnDataDependencies = modelFieldDeps,
        columnControlDependencies = modelFieldDeps
      )
    })

    // The lineage hangs off the first input's process and carries one data-flow entry per input.
    val modelLineage = ProcessLineage(
      name = s"Lineage of ${modelOutputDs.pk.location}",
      pk = ProcessLineagePK(
        processRef = processRun.pk.processRef,
        dataFlow = modelTrainDataFlow
      ),
      operationLogic = None
    ).enqueToBatch

    // The batch is returned with the entities so that attachModelToOutputDatasource can add more
    // before reporting.
    DataLineageReportForModel(
      processLineage = modelLineage,
      lineageRun = lineageRun,
      outputDatasource = modelOutputDs,
      outputSchema = modelOutputSchema,
      processRun = processRun,
      dependentEventsBatch = entitiesBatch
    )
  }

  /**
   * Enqueues the Model once, then a LineageRun, a ModelTraining and a ModelMetrics for each
   * training, all tied to the report's lineage and output schema. The batch's implicit is passed
   * explicitly because its Implicits are not imported here. With no trainings, only the Model is
   * enqueued.
   */
  private def attachModelToOutputDatasource(modelInfo: H2oModelSavedEvent, outputDsInfo: DataLineageReportForModel): Unit = {
    val model = Model(pk = ModelPK(name = modelInfo.getModelName))
      .enqueToBatch()(outputDsInfo.dependentEventsBatch.Implicits.implicitBatchItemsCont)


    // Sorting by ascending timestamp makes the runs get enqueued in time order. Each run timestamp
    // is requested with needsUniqueValue = true.
    modelInfo.trainings.sortBy(_.timestamp).foreach ({ trainingInfo =>
      val modelLineageRun = LineageRun(
        pk = LineageRunPK(
          processRunRef = outputDsInfo.processRun.toRef,
          lineageRef = outputDsInfo.processLineage.toRef,
          timestamp = TimeUtils.getMockedOrProvidedTs(trainingInfo.timestamp, needsUniqueValue = true)
        )
      ).enqueToBatch()(outputDsInfo.dependentEventsBatch.Implicits.implicitBatchItemsCont)

      val training = ModelTraining(
        pk = ModelTrainingPK(
          modelRef = model.toRef,
          processLineageRef = outputDsInfo.processLineage.toRef
        )
      ).enqueToBatch()(outputDsInfo.dependentEventsBatch.Implicits.implicitBatchItemsCont)

      ModelMetrics(
        pk = ModelMetricsPK(
          modelTrainingRef = training.toRef,
          lineageRunRef = modelLineageRun.toRef,
          storedInSchemaRef = outputDsInfo.outputSchema.toRef
        ),
        metrics = trainingInfo.main_metrics,
        otherMetricsAsJson = trainingInfo.extra_metrics,
        hyperParamsAsJson = trainingInfo.model_params
      ).enqueToBatch()(outputDsInfo.dependentEventsBatch.Implicits.implicitBatchItemsCont)
    })
  }

  /**
   * Runs the path that builds the model datasource from the Spark inputs. An empty input list
   * throws synchronously, before any Future exists.
   */
  def processH2oModelSave(
                           sparkInputResults: Seq[DataLineageReportForModel],
                           defaultApiWrapper: DamEntitiesApiWrapper,
                           modelInfo: H2oModelSavedEvent,
                           configuration: Configuration
                         )
                         (implicit hdfsPathQualifier: HDFSPathQualifierWithFallback): Future[Unit] = {
    damLogInfo("h2oModelTrainedAndSaved: processing ML save event with in-memory intermediate DSes (train, validation)")
    val outputDsInfo = createModelDsWithInMemInputs(
      sparkInputResults,
      defaultApiWrapper,
      modelInfo,
      configuration
    )
    attachModelToOutputDatasource(modelInfo, outputDsInfo)
    damLogInfo("H2O ModelSave entities submitted to be reported")
    // Everything above only enqueues entities, and sending to DAM happens here. The returned
    // Future comes from this report call.
    outputDsInfo.dependentEventsBatch.reportToDamAndLogErrorNonBlocking()
  }

  /**
   * For callers that already hold a model report, so no datasource, schema or lineage is created.
   * Only the model and its trainings are attached to that report's batch.
   */
  def processH2oModelSaveDirect(
                           outputDsInfo: DataLineageReportForModel,
                           modelInfo: H2oModelSavedEvent
                         ): Future[Unit] = {
    damLogInfo("h2oModelTrainedAndSaved: processing ML save event WITHOUT in-memory intermediate DSes (train, validation)")
    attachModelToOutputDatasource(modelInfo, outputDsInfo)
    damLogInfo("H2O ModelSave entities submitted to be reported")
    outputDsInfo.dependentEventsBatch.reportToDamAndLogErrorNonBlocking()
  }

  /**
   * parse throws on malformed JSON. extract throws a MappingException when a required, non-Option
   * field is missing or has the wrong type.
   */
  def parseH2oEvent(eventJsonStr: String) = {
    implicit val formats = DefaultFormats
    val jsValue = parse(eventJsonStr)

    jsValue.extract[H2oModelSavedEvent]
  }

}
