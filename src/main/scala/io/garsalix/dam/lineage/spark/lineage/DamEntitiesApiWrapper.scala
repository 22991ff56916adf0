package io.garsalix.dam.lineage.spark.lineage

import java.util.concurrent.atomic.AtomicReference

import akka.actor.ActorSystem
import io.garsalix.dam.ManageGarsalixDAMEntitiesApi
import io.garsalix.dam.model.{BatchEntityReportProxy, BatchHelpers}
import io.garsalix.third.integration.TimeUtils
import io.garsalix.third.integration.spline.DamLogging

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

class DamEntitiesApiWrapper(val dam: ManageGarsalixDAMEntitiesApi, val executionContext: ExecutionContext, actorSystem: ActorSystem) {

  object Implicits {
    implicit val implicitEc: ExecutionContext = executionContext
  }

  /**
   * A new, empty batch whose entities are stamped with the collector time (the mocked one if set).
   */
  def toBatchContainer: BatchDamEntitiesApiWrapper =
    new BatchDamEntitiesApiWrapper(this, new AtomicReference(BatchHelpers.newBatch(timestampStrategy = () => TimeUtils.getCurrentTimestamp())))
}

/**
 * Entities enqueued for one report, sent together by reportToDamAndLogErrorNonBlocking.
 */
class BatchDamEntitiesApiWrapper(apiWrapper: DamEntitiesApiWrapper, val batchItems: AtomicReference[BatchEntityReportProxy]) extends DamLogging {

  object Implicits {
    implicit val implicitBatchItemsCont: AtomicReference[BatchEntityReportProxy] = batchItems
    implicit val implicitEc: ExecutionContext = apiWrapper.executionContext
  }

  /** Same entities, in a batch of its own */
  def mkCopy(): BatchDamEntitiesApiWrapper =
    new BatchDamEntitiesApiWrapper(apiWrapper, new AtomicReference(batchItems.get.copy()))

  /** A new batch with this batch's entities followed by other's, without duplicates */
  def combineWith(other: BatchDamEntitiesApiWrapper): BatchDamEntitiesApiWrapper =
    new BatchDamEntitiesApiWrapper(apiWrapper, new AtomicReference(batchItems.get.combinedWith(other.batchItems.get)))

  /**
   * Sends what the batch holds now. The future always succeeds: a failed send and the errors the
   * server reports for single entities are only logged.
   */
  def reportToDamAndLogErrorNonBlocking(): Future[Unit] = {
    implicit val ec: ExecutionContext = apiWrapper.executionContext
    Future.fromTry(scala.util.Try(apiWrapper.dam.reportEntityBatch(batchItems.get.batch))).flatten
      .map { result =>
        if (result.numErrors > 0) {
          damLogWarn(s"DAM rejected ${result.numErrors} entities (${result.numIngested} ingested)")
          result.errors.foreach(e => damLogWarn(s"DAM rejected ${e.entityType}: ${e.errorMessage} (${e.entityJson})"))
        } else damLogInfo(s"DAM ingested ${result.numIngested} entities")
      }
      .recover { case NonFatal(err) => damLogError("Reporting the entities batch to DAM failed", err) }
  }
}
