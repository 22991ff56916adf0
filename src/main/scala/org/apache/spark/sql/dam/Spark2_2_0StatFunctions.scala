package org.apache.spark.sql.dam

import org.apache.spark.sql.execution.stat.StatFunctions
import org.apache.spark.sql.{DataFrame, Dataset}

object Spark2_2_0StatFunctions {
  /**
   * Spark's summary statistics: one row per statistic, named in column "summary", with one string
   * column per input column.
   */
  def summary(ds: Dataset[_], statistics: Seq[String]): DataFrame = StatFunctions.summary(ds, statistics)
}
