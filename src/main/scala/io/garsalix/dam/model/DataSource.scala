/*
 * Models a data source record keyed by a DataSourcePK.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

  case class DataSource(
    name: String,
    format: Option[String],
    categories: Option[Seq[String]],
    pk: DataSourcePK
  ) extends ApiModel[DataSource] {
    /**
     * Lazy, so compaction runs once, and only the key is compacted.
     */
    override lazy val compact: DataSource = copy(pk = pk.compact)
  }
