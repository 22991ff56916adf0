/*
 * Turns successful Spark query executions into lineage using the DAM harvester factory and
 * dispatcher. A harvester built from the query's executed plan, its session and the function name
 * harvests a plan, using the run duration. onSuccess sends that plan, while
 * retrieveVirtualDsLineageReport passes it to the dispatcher's report retrieval and returns the
 * resulting future.
 */
package io.garsalix.third.integration.spline.utils.spline

import io.garsalix.dam.lineage.spark.lineage.DataLineageReportForModel
import io.garsalix.third.integration.spline.{DAMLineageDispatcher, DamLineageHarvesterFactory, DamLogging}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.QueryExecution
import za.co.absa.spline.harvester.QueryExecutionEventHandler

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.Try

class DamQueryExecutionEventHandler(harvesterFactory: DamLineageHarvesterFactory, lineageDispatcher: DAMLineageDispatcher, sparkSession: SparkSession )
  extends QueryExecutionEventHandler(harvesterFactory, lineageDispatcher) with DamLogging {

  override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit = {
    damLogInfo(s"Processing QueryExecutionEvent (for funcName=${funcName})")
    // The duration is wrapped in Try before harvesting; if the harvest yields no result nothing is
    // sent, and the second tuple element is ignored.
    harvesterFactory.damHarvester(qe, Some(qe.executedPlan), qe.sparkSession, funcName)
      .harvest(Try(durationNs.nanos))
      .foreach { case (plan, _) => lineageDispatcher.send(plan) }
  }

  /**
   * Returns None when the harvest yields nothing, otherwise the dispatcher's future; the plan is
   * not sent, and both flags go to the dispatcher unchanged.
   */
  def retrieveVirtualDsLineageReport(funcName: String, qe: QueryExecution, durationNs: Long, outputStatsEnabled: Boolean, reportDataStatsBatchAlone: Boolean = true): Option[Future[DataLineageReportForModel]] = {
    damLogInfo(s"in retrieveVirtualDsLineageReport (for funcName=${funcName})")
    harvesterFactory.damHarvester(qe, Some(qe.executedPlan), qe.sparkSession, funcName)
        .harvest(Try(durationNs.nanos))
        .map { case (plan, _) =>
          damLogInfo(s"propagating to lineageDispatcher.retrieveVirtualDsLineageReport (for funcName=${funcName})")
          val lineageReport = lineageDispatcher.retrieveVirtualDsLineageReport(plan, outputStatsEnabled, reportDataStatsBatchAlone)
          damLogInfo(s"propagating to lineageDispatcher.retrieveVirtualDsLineageReport done (for funcName=${funcName})")
          lineageReport
        }
  }

  override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = {
  }

}
