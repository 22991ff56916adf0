package io.garsalix.dam.lineage.spark.lineage

import java.util.concurrent.ConcurrentHashMap

import io.garsalix.third.integration.DataSourceConv

/**
 * One value per data source location, registered before the lineage of that location is built.
 * Locations are compared sanitized, like data source locations.
 */
class DatasourceOverrides {
  private val values = new ConcurrentHashMap[String, String]()

  def addOverride(location: String, value: String): Unit = values.put(DataSourceConv.sanitizeDsPath(location), value)

  def maybeOverridenValue(location: String): Option[String] = Option(values.get(DataSourceConv.sanitizeDsPath(location)))
}

/** Data source name given by the user instead of its location */
object DatasourceNameOverrides extends DatasourceOverrides

/** Logical data source the location belongs to, reported as a category */
object DatasourceLogicalNameOverrides extends DatasourceOverrides

/** Format reported for the location, whatever the writer said */
object DatasourceFormatOverrides extends DatasourceOverrides

/** Collector-internal tags of a location (KPI outputs, outputs only there to get their input lineage) */
object InternalDatasourceTags extends DatasourceOverrides {
  val InputLineageOnlyTag = "INPUT_LINEAGE_ONLY"

  def tagAsInputLineageOnly(location: String): Unit = addOverride(location, InputLineageOnlyTag)
}
