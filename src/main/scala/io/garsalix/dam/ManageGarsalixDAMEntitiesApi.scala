/*
 * Wraps each request builder inherited from ManageGarsalixDAMEntitiesApiRequests in a method that
 * returns a Future of the typed reply. Every method follows one path: build the request with the
 * caller's arguments passed by name, then call `.result`, which comes in through the ApiInvoker._
 * import. No method changes any state, so calls need no particular order.
 */
package io.garsalix.dam

import akka.actor.ActorSystem
import io.garsalix.dam.model._
import io.swagger.client.core.ApiInvoker
import io.swagger.client.core.ApiInvoker._

import scala.concurrent.{ExecutionContext, Future}

/**
 * Every method turns a request from ManageGarsalixDAMEntitiesApiRequests into a Future through
 * `.result`, which needs the implicit ApiInvoker, ExecutionContext and ActorSystem taken here;
 * dropping any of them stops those calls compiling.
 */
class ManageGarsalixDAMEntitiesApi(val enableCompaction: Boolean = false)(implicit ec: ExecutionContext, actorSystem: ActorSystem, apiInvoker: ApiInvoker) extends ManageGarsalixDAMEntitiesApiRequests {
  
  /**
   * This is a val, so it is read once when the instance is built, and later changes to the
   * invoker's settings are not seen here.
   */
  val serverHost = apiInvoker.settings.damUri

  /**
   * This is the only lookup in the class: the whole guid sequence goes into one request, and the
   * reply is a sequence of stored runs rather than a single one.
   */
  def getProcessRuns(guid: Seq[String]): Future[Seq[StoredProcessRun]] = {
    getProcessRunsRequest(guid = guid).result
  }
  /**
   * This takes no arguments and resolves to the generic ActionAnyContent rather than a model type.
   */
  def ping(): Future[ActionAnyContent] = {
    pingRequest().result
  }
  /**
   * Most report methods from here on send one model object as the body and resolve to its Stored
   * counterpart, so a CodeBase yields a StoredCodeBase.
   */
  def reportCodeBase(body: CodeBase): Future[StoredCodeBase] = {
    reportCodeBaseRequest(body = body).result
  }
  def reportCodeVersion(body: CodeVersion): Future[StoredCodeVersion] = {
    reportCodeVersionRequest(body = body).result
  }
  def reportDataSource(body: DataSource): Future[StoredDataSource] = {
    reportDataSourceRequest(body = body).result
  }
  def reportDataStats(body: DataStats): Future[StoredDataStats] = {
    reportDataStatsRequest(body = body).result
  }
  /**
   * This is the exception: a BatchEntityReport resolves to a BatchEntityReportResult, not a Stored
   * type.
   */
  def reportEntityBatch(body: BatchEntityReport): Future[BatchEntityReportResult] = {
    reportEntityBatchRequest(body = body).result
  }
  def reportLineageRun(body: LineageRun): Future[StoredLineageRun] = {
    reportLineageRunRequest(body = body).result
  }
  def reportModel(body: Model): Future[StoredModel] = {
    reportModelRequest(body = body).result
  }
  def reportModelMetrics(body: ModelMetrics): Future[StoredModelMetrics] = {
    reportModelMetricsRequest(body = body).result
  }
  def reportModelMonitor(body: ModelMonitor): Future[StoredModelMonitor] = {
    reportModelMonitorRequest(body = body).result
  }
  def reportModelTraining(body: ModelTraining): Future[StoredModelTraining] = {
    reportModelTrainingRequest(body = body).result
  }
  def reportPhysicalLocation(body: PhysicalLocation): Future[StoredPhysicalLocation] = {
    reportPhysicalLocationRequest(body = body).result
  }
  def reportProcess(body: Process): Future[StoredProcess] = {
    reportProcessRequest(body = body).result
  }
  def reportProcessLineage(body: ProcessLineage): Future[StoredProcessLineage] = {
    reportProcessLineageRequest(body = body).result
  }
  def reportProcessRun(body: ProcessRun): Future[StoredProcessRun] = {
    reportProcessRunRequest(body = body).result
  }
  def reportProcessRunStats(body: ProcessRunStats): Future[StoredProcessRunStats] = {
    reportProcessRunStatsRequest(body = body).result
  }
  def reportProject(body: Project): Future[StoredProject] = {
    reportProjectRequest(body = body).result
  }
  def reportSchema(body: Schema): Future[StoredSchema] = {
    reportSchemaRequest(body = body).result
  }
  def reportSchemaFieldTag(body: SchemaFieldTag): Future[StoredSchemaFieldTag] = {
    reportSchemaFieldTagRequest(body = body).result
  }
  def reportUser(body: User): Future[StoredUser] = {
    reportUserRequest(body = body).result
  }
  /**
   * This resolves to a plain String rather than a stored model.
   */
  def resolvePK(body: EntityDef): Future[String] = {
    resolvePKRequest(body = body).result
  }
}
