package org.apache.spark.sql.dam

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.util.QueryExecutionListener

object DamSparkListenersProxy {
  /**
   * The query execution listeners registered on the session; Spark keeps the list private to its
   * sql package, hence this proxy.
   */
  def listSparkListeners(session: SparkSession): Seq[QueryExecutionListener] =
    session.listenerManager.listListeners()
}
