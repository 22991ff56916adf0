/*
 * Builds Spark save commands for in-memory data, registering a reported format per path before
 * delegating to a version-specific builder, and marks such paths with a fixed prefix.
 */
package org.apache.spark.sql.dam

import io.garsalix.dam.lineage.spark.lineage.DatasourceFormatOverrides
import org.apache.spark.sql.execution.datasources.SaveIntoDataSourceCommand
import org.apache.spark.sql.Dataset

object DamFakeInMemDatasource {

  val FAKE_FORMAT = "csv"
  val IN_MEM_FORMAT = "virtual (in memory)"
  val IN_MEM_PREFIX = "in-memory-data://"

  /**
   * The override is registered before the command is built.
   */
  def createFakeInMemSaveCommand(ds: Dataset[_], path: String, format: String = IN_MEM_FORMAT): SaveIntoDataSourceCommand = {
    // remember which format to report for this path
    DatasourceFormatOverrides.addOverride(path, format)
    DamSparkVersionProxy.createFakeInMemSaveCommand(ds, path, format)
  }

  def inMemPath(path: String) = IN_MEM_PREFIX + path
  def isInMem(path: String) = path.startsWith(IN_MEM_PREFIX)
}
