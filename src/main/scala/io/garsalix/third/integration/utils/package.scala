package io.garsalix.third.integration

import org.apache.spark.SparkContext
import org.apache.spark.ml.util.MLWritable
import org.apache.spark.sql.SparkSession

package object utils {
  /**
   * The context of the session the model is written with: MLWriter uses the active (or default)
   * session unless one is given to it.
   */
  def getSparkContext(ml: MLWritable): SparkContext = SparkSession.active.sparkContext
}
