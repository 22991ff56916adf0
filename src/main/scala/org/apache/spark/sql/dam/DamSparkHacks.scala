/*
 * Helpers that reach Spark's package-private Dataset.ofRows, which the org.apache.spark.sql
 * package gives access to. They strip a write command from a QueryExecution and rebuild it as a
 * DataFrame, or invoke the registered query listeners' onSuccess directly.
 */
package org.apache.spark.sql.dam

import io.garsalix.util.lineage.DataFrameLineageService
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.apache.spark.sql.execution.QueryExecution

object DamSparkHacks {

  /**
   * Compile-time switch; when true, toDataFrame prints the schema and runs a three-row show job.
   */
  val DEBUG = false

  def callSparkListenerOnSuccess(functionName: String, queryExecution: QueryExecution, duration: Long = 0) = {
    val listeners = DamSparkListenersProxy.listSparkListeners(queryExecution.sparkSession)
    listeners.foreach(_.onSuccess(functionName, queryExecution, duration))
  }

  def removeWriteCommand(spark: SparkSession, qe: QueryExecution): QueryExecution = {
    // If the plan is a write command the extractor recognises, only the query it writes is kept;
    // any other plan passes through unchanged.
    val unwrappedResultPlan = qe.logical match {
      case plan if DataFrameLineageService.writeCommandPlanExtractor.isDefinedAt(plan) =>
        DataFrameLineageService.writeCommandPlanExtractor(plan)
      case plan => plan
    }
    // Builds a new analysed Dataset from the unwrapped plan to get a fresh QueryExecution.
    Dataset.ofRows(spark, unwrappedResultPlan).queryExecution
  }

  def toDataFrame(spark: SparkSession, logical: LogicalPlan): DataFrame = {
    val df = Dataset.ofRows(spark, logical)

    if (DEBUG) {
      println("df schema")
      df.printSchema
      df.show(3)
    }

    df
  }

  def toDataFrame(spark: SparkSession, originalQe: QueryExecution): DataFrame = {
    val qe = removeWriteCommand(spark, originalQe)
    toDataFrame(spark, qe.logical)
  }

}
