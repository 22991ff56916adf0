package io.garsalix.third.integration.spline

import com.google.common.eventbus.Subscribe
import io.garsalix.dam.lineage.spark.lineage.{DamEntitiesApiWrapper, DataLineageReportForModel}
import io.garsalix.dam.model._
import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.third.integration.ml.MachineLearningModelSaved
import io.garsalix.third.integration.TimeUtils
import org.apache.spark.sql.execution.QueryExecution
import org.slf4s.Logging

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future, Promise}

/**
  * Listens for `MachineLearningModelSaved` event. If this event is received and the received data
  * corresponds to the application id and the saved path, the lineage is generated and the future is completed.
  */
class MachineLearningSaveListener(
                                   applicationId: String,
                                   model: Model,
                                   trainQueryExecution: QueryExecution
                                 )(implicit apiWrapper: DamEntitiesApiWrapper) extends Logging {

  log.debug(
    s""" | Starting listening for machine learning save event
               | - $applicationId
               | - $model
               | - ${trainQueryExecution.toString().take(100)}
               |""".stripMargin)

  private val completeP = Promise[Unit]()
  val complete: Future[Unit] = completeP.future
  // Forces the completion if no matching save event arrived in time
  private val watchdog = new Thread() {
    // A daemon, so the sleep below does not keep the JVM from exiting.
    setDaemon(true)
    override def run(): Unit = {
      // Five minutes, 1000 * 60 * 5 = 300000 ms; the thread sleeps this long even when a match
      // completed the listener earlier.
      val timeoutMs = 1000 * 60 * 5
      Thread.sleep(timeoutMs)
      if (!completeP.isCompleted) {
        log.warn(s"Forcing listener's completion after $timeoutMs ms!")
        // A timeout completes with success as well, so waiters on complete cannot tell it from a
        // matched save.
        completeP.trySuccess(())
      } else log.debug("Listener's completion has been already called!")
    }
  }
  watchdog.start()

  val trainDataPromise = Promise[DataLineageReportForModel]()
  val saveDataPromise = Promise[DataLineageReportForModel]()

  @Subscribe
  def modelTrainedOrSavedProcessed(event: DataLineageReportForModel): Unit = {
    log.debug(
      s"""|
                  | Received modelTrainedOrSavedProcessed
                  |  - trainDataPromise: isCompleted? = ${trainDataPromise.isCompleted}
                  |  - saveDataPromise: isCompleted? = ${saveDataPromise.isCompleted}
                  |  - event: $event
                  |""".stripMargin)
    // Roles go by arrival order: the first report is taken as the training one and the second as
    // the save one; any later report is only logged.
    if (!trainDataPromise.isCompleted) trainDataPromise.success(event)
    else if (!saveDataPromise.isCompleted) saveDataPromise.success(event)
    else log.warn(
      s"""|
                   |Already received train and save event for event $event. Current events are:
                   |  - ${trainDataPromise.future.value.get.get}
                   |  - ${saveDataPromise.future.value.get.get}
                   |""".stripMargin
    )
  }

  @Subscribe
  def modelSaved(event: MachineLearningModelSaved): Unit = {

    // Once complete has finished, by a match or by the timeout, further save events are ignored.
    if (completeP.isCompleted) return
    log.debug(s"Received event: $event")

    if (!trainDataPromise.isCompleted) {
      log.error(s"Can't process model save event without having received the trained event. Event is $event")
      return
    }

    if (!saveDataPromise.isCompleted) {
      // The save's own lineage report comes after Spark's listener bus: handle the event once it is there
      saveDataPromise.future.foreach(_ => modelSaved(event))(apiWrapper.Implicits.implicitEc)
      return
    }

    // Both promises are known completed here and are only ever completed with success, so neither
    // get can throw.
    val trainData = trainDataPromise.future.value.get.get
    // The process run comes from the training report only; the save report's run is dropped.
    val DataLineageReportForModel(trainLineage, trainLineageRun, trainInSchemaDS, trainInSchema, trainProcessRun, trainDependentEventsBatch, _) = trainData
    val saveData = saveDataPromise.future.value.get.get
    val DataLineageReportForModel(saveLineage, saveLineageRun, saveInSchemaDS, saveInSchema, _, saveDependentEventsBatch, _) = saveData

    // Define new batch
    val combinedTrainAndSaveBatches = trainDependentEventsBatch.combineWith(saveDependentEventsBatch)
    import combinedTrainAndSaveBatches.Implicits.implicitBatchItemsCont

    // A save event that fails this check leaves complete open, so the watchdog thread completes it
    // later.
    if (applicationId == event.applicationId &&
      (saveInSchemaDS.pk.location contains event.path)) {

      // Completed before anything is enqueued, so a repeated save event stops at the early return;
      // complete finishing does not mean the batch has been sent, as that send is non-blocking.
      // trySuccess, as the watchdog may have completed it meanwhile.
      completeP.trySuccess(())
      log.debug(
        s"""|
                    |Found MachineLearningModelSaved event that apparently looks linked to spark write event with
                    |  - $applicationId
                    |  - $model
                    |  - $trainQueryExecution
                    |  - $event
                    |  - $trainData
                    |  - $saveData
                    |""".stripMargin)

      // Enqueue the model
      model.enqueToBatch

      // Every saved column depends on every training column, e.g. saved a, b and trained x, y give
      // a -> [x, y] and b -> [x, y].
      val dependencies = saveInSchema.pk.fields.map(f => f.name -> trainInSchema.pk.fields.map(_.name)).toMap
      val dependencyDef = SchemaLineageDependencyDef(
        fromSchemaRef = trainInSchema,
        toSchemaRef = saveInSchema,
        columnDataDependencies = Some(dependencies),
        columnControlDependencies = Some(dependencies))

      val dataFlow = List(dependencyDef)

      def schemasToString(xs: Seq[Schema]): String = xs.map("`" + _.name + "`").mkString(", ")

      // Hook that subclasses may override; it runs before the generated lineage is enqueued.
      cleanupAfterModelSave(saveLineage)

      val artificialModelLineage = ProcessLineage(
        name = "Generate " + schemasToString(Seq(saveInSchema)) + " from " + schemasToString(Seq(trainInSchema)),
        operationLogic = None,
        pk = ProcessLineagePK(
          processRef = trainProcessRun.pk.processRef,
          dataFlow = dataFlow))

      // Send artificial model lineage
      artificialModelLineage.enqueToBatch
      log.debug(s"Reported lineage: $artificialModelLineage")

      // TODO - currently, this creates a new run for the existing training,
      // TODO - which is incorrect as this new lineage would refer to the old training!
      val artificialModelLineageRun = LineageRun(
        LineageRunPK(
          processRunRef = trainProcessRun.toRef,
          // We overwrite the old reference to the lineage
          lineageRef = artificialModelLineage.toRef,
          timestamp = TimeUtils.getCurrentTimestamp(true)))
      artificialModelLineageRun.enqueToBatch

      val modelTraining = ModelTraining(ModelTrainingPK(
        modelRef = model.toRef,
        processLineageRef = artificialModelLineage.toRef
      ))
      modelTraining.enqueToBatch
      log.debug(modelTraining.toString)
      val modelMetrics = ModelMetrics(
        ModelMetricsPK(
          modelTrainingRef = modelTraining.toRef,
          lineageRunRef = artificialModelLineageRun.toRef,
          storedInSchemaRef = saveInSchema.toRef
        ),
        // TODO - should we have an update of model metrics/model training only for ModelMetrics,
        // TODO - as currently the row for the metric is in the primary key?
        // TODO - should SchemaVersion be part of the primary key?
        metrics = event.metrics.getOrElse(Map.empty),
        otherMetricsAsJson = event.extraAsJson,
        hyperParamsAsJson = None
      )
      modelMetrics.enqueToBatch
      log.debug(modelMetrics.toString)

      // Send all events
      combinedTrainAndSaveBatches.reportToDamAndLogErrorNonBlocking()
    }
  }

  def cleanupAfterModelSave(saveLineage: ProcessLineage): Unit = {
    // To be overwritten: Can be used if something needs cleaning here
  }

  /**
   * Duration.Inf waits with no limit; for complete the watchdog caps it at about five minutes.
   */
  def await[T](future: Future[T]): T = Await.result(future, Duration.Inf)
}
