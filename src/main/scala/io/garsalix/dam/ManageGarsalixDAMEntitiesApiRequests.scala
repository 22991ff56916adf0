/*
 * Builds typed HTTP request descriptions for a service that stores reported entities and returns
 * their stored form; nothing here sends anything, each method only returns an ApiRequest value.
 * Each builder pairs a verb and a fixed path with serverHost, the shared JSON content type and the
 * enableCompaction flag, then declares the model type expected on status 200. Most builders POST
 * one entity as a JSON body. getProcessRunsRequest reads process runs by guid, and pingRequest
 * calls a path outside the base-entities group. serverHost and enableCompaction are abstract, so
 * whatever mixes in this trait must supply them before any builder is called.
 */
package io.garsalix.dam

import io.swagger.client.core.{ApiMethods, ApiRequest, ArrayValues, CollectionFormats}
import io.garsalix.dam.model._

/**
 * Holds no state of its own beyond the content-type constant, so each call builds a fresh,
 * independent request value.
 */
trait ManageGarsalixDAMEntitiesApiRequests {
  /**
   * Passed as the host part of every request; the paths below all start with "/v1".
   */
  def serverHost: String
  /**
   * Forwarded unchanged to every ApiRequest built here, so a single setting governs all requests
   * from one instance.
   */
  def enableCompaction: Boolean

  /**
   * Shared by every builder, so changing it changes the declared content type of all requests,
   * including the GET ones that carry no body.
   */
  val jsonContentType = "application/json"

  /**
   * CollectionFormats.MULTI repeats the parameter once per element, so Seq("a","b") yields
   * "?guid=a&guid=b" rather than one comma-joined value. This path is the same one
   * reportProcessRunRequest posts to; only the verb tells the two apart.
   */
  def getProcessRunsRequest(guid: Seq[String]): ApiRequest[Seq[StoredProcessRun]] =
    ApiRequest[Seq[StoredProcessRun]](ApiMethods.GET, serverHost, "/v1/dam/api/base-entities/process-runs", jsonContentType, enableCompaction = enableCompaction)
      .withQueryParam("guid", ArrayValues(guid, CollectionFormats.MULTI))
      .withSuccessResponse[Seq[StoredProcessRun]](200)

  /**
   * Takes no body or query parameter, and its success type is ActionAnyContent rather than a
   * stored entity.
   */
  def pingRequest(): ApiRequest[ActionAnyContent] =
    ApiRequest[ActionAnyContent](ApiMethods.GET, serverHost, "/v1/adalog/ping", jsonContentType, enableCompaction = enableCompaction)
      .withSuccessResponse[ActionAnyContent](200)

  /**
   * Shows the pattern most builders share: the body is serialized to JSON by the client core and
   * the typed result is the server's stored version of it. Only status 200 is declared, so any
   * other status is left to the client core to report.
   */
  def reportCodeBaseRequest(body: CodeBase): ApiRequest[StoredCodeBase] =
    ApiRequest[StoredCodeBase](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/code-base", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredCodeBase](200)

  /**
   * Path segments mix camelCase and hyphenated styles (codeVersion here, code-base above); each
   * must match the server's route literally, so copy rather than normalise them.
   */
  def reportCodeVersionRequest(body: CodeVersion): ApiRequest[StoredCodeVersion] =
    ApiRequest[StoredCodeVersion](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/codeVersion", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredCodeVersion](200)

  def reportDataSourceRequest(body: DataSource): ApiRequest[StoredDataSource] =
    ApiRequest[StoredDataSource](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/datasources", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredDataSource](200)

  def reportDataStatsRequest(body: DataStats): ApiRequest[StoredDataStats] =
    ApiRequest[StoredDataStats](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/dataStats", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredDataStats](200)

  /**
   * Posts to base-entities-batch, a sibling of the base-entities group rather than a child of it.
   * The result type is a report of the batch, not a single stored entity.
   */
  def reportEntityBatchRequest(body: BatchEntityReport): ApiRequest[BatchEntityReportResult] =
    ApiRequest[BatchEntityReportResult](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities-batch", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[BatchEntityReportResult](200)

  /**
   * Lineage runs have their own path, separate from process-lineage and process-runs below.
   */
  def reportLineageRunRequest(body: LineageRun): ApiRequest[StoredLineageRun] =
    ApiRequest[StoredLineageRun](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/lineage-run", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredLineageRun](200)

  def reportModelRequest(body: Model): ApiRequest[StoredModel] =
    ApiRequest[StoredModel](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/model", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredModel](200)

  def reportModelMetricsRequest(body: ModelMetrics): ApiRequest[StoredModelMetrics] =
    ApiRequest[StoredModelMetrics](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/modelMetrics", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredModelMetrics](200)

  def reportModelMonitorRequest(body: ModelMonitor): ApiRequest[StoredModelMonitor] =
    ApiRequest[StoredModelMonitor](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/modelMonitor", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredModelMonitor](200)

  def reportModelTrainingRequest(body: ModelTraining): ApiRequest[StoredModelTraining] =
    ApiRequest[StoredModelTraining](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/modelTraining", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredModelTraining](200)

  def reportPhysicalLocationRequest(body: PhysicalLocation): ApiRequest[StoredPhysicalLocation] =
    ApiRequest[StoredPhysicalLocation](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/physical-location", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredPhysicalLocation](200)

  def reportProcessRequest(body: Process): ApiRequest[StoredProcess] =
    ApiRequest[StoredProcess](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/process", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredProcess](200)

  def reportProcessLineageRequest(body: ProcessLineage): ApiRequest[StoredProcessLineage] =
    ApiRequest[StoredProcessLineage](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/process-lineage", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredProcessLineage](200)

  /**
   * Same path as getProcessRunsRequest; POST here creates a run while GET there reads runs.
   */
  def reportProcessRunRequest(body: ProcessRun): ApiRequest[StoredProcessRun] =
    ApiRequest[StoredProcessRun](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/process-runs", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredProcessRun](200)

  def reportProcessRunStatsRequest(body: ProcessRunStats): ApiRequest[StoredProcessRunStats] =
    ApiRequest[StoredProcessRunStats](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/process-run-stats", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredProcessRunStats](200)

  def reportProjectRequest(body: Project): ApiRequest[StoredProject] =
    ApiRequest[StoredProject](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/project", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredProject](200)

  def reportSchemaRequest(body: Schema): ApiRequest[StoredSchema] =
    ApiRequest[StoredSchema](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/schema", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredSchema](200)

  def reportSchemaFieldTagRequest(body: SchemaFieldTag): ApiRequest[StoredSchemaFieldTag] =
    ApiRequest[StoredSchemaFieldTag](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/schema-field-tag", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredSchemaFieldTag](200)

  /**
   * Like the other single-entity reports, it returns the stored form as the typed 200 result.
   */
  def reportUserRequest(body: User): ApiRequest[StoredUser] =
    ApiRequest[StoredUser](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/user", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[StoredUser](200)

  /**
   * Unlike the report builders, success is typed as a plain String rather than a Stored model, so
   * callers get the resolved key directly from the 200 body.
   */
  def resolvePKRequest(body: EntityDef): ApiRequest[String] =
    ApiRequest[String](ApiMethods.POST, serverHost, "/v1/dam/api/base-entities/resolve-pk", jsonContentType, enableCompaction = enableCompaction)
      .withBody(body)
      .withSuccessResponse[String](200)
}
