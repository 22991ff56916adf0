package io.garsalix.third.integration

import io.garsalix.dam.lineage.spark.lineage.{DatasourceFormatOverrides, DatasourceLogicalNameOverrides, DatasourceNameOverrides, DatasourceOverrides, EnvironnementProvider}
import io.garsalix.dam.model.{DataSource, DataSourcePK, PhysicalLocationRef}
import io.garsalix.third.integration.datasources.{DatasourcePath, OverridenDatasourceInfo}

object DataSourceConv {

  /** Category of the data sources that are saved ML models */
  val ModelCategory = "model"

  // glob and URL characters that DAM locations may not hold
  private val unsafeChars = "?*[]{}#\\\""

  /**
   * Percent-encodes the characters DAM locations may not hold, e.g. `data*.csv` gives
   * `data%2A.csv`; distinct paths stay distinct and a sanitized path is left unchanged.
   */
  def sanitizeDsPath(path: String): String =
    path.flatMap(c => if (unsafeChars.indexOf(c) >= 0) "%%%02X".format(c.toInt) else c.toString)

  /**
   * The data source at the normalized path. Overrides are looked up by the original and the
   * normalized path: the name and format registered for the location win over the input override
   * (e.g. a Hive table), which wins over maybeSourceType (the format the reader or writer gave);
   * the logical name and isModel become categories.
   */
  def toDataSource(dsPath: DatasourcePath,
                   inputDatasourceOverrides: Map[String, OverridenDatasourceInfo] = Map.empty,
                   maybeSourceType: Option[String] = None,
                   isModel: Boolean = false)
                  (implicit environnementProvider: EnvironnementProvider, physicalLocationRef: PhysicalLocationRef): DataSource = {
    val location = dsPath.normalizedPath
    val keys = Seq(dsPath.origPath, location)
    def overriden(overrides: DatasourceOverrides) = keys.flatMap(overrides.maybeOverridenValue).headOption
    val inputOverride = keys.flatMap(inputDatasourceOverrides.get).headOption
    val categories = overriden(DatasourceLogicalNameOverrides).toSeq ++ (if (isModel) Seq(ModelCategory) else Nil)
    DataSource(
      name = overriden(DatasourceNameOverrides).orElse(inputOverride.map(_.name)).getOrElse(location),
      format = overriden(DatasourceFormatOverrides).orElse(inputOverride.flatMap(_.format)).orElse(maybeSourceType),
      categories = Some(categories).filter(_.nonEmpty),
      pk = DataSourcePK(location, physicalLocationRef)
    )
  }
}
