// Stand-in for the H2O frame RDD of the H2O Spark integration (not served): the collector recognises
// it by class name only and reads its frameKeyName field. Here it just serves the given rows.
package org.apache.spark.h2o.converters

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.{Partition, SparkContext, TaskContext}

class H2ODataFrame(sc: SparkContext, val frameKeyName: String, rows: Seq[Row]) extends RDD[Row](sc, Nil) {
  override def compute(split: Partition, context: TaskContext): Iterator[Row] = rows.iterator

  override protected def getPartitions: Array[Partition] = Array(new Partition { override def index: Int = 0 })
}
