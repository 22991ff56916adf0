/*
 * Refers to a data source either by GUID or by its primary key.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

  case class DataSourceRef(
    byGUID: Option[String],
    byPK: Option[DataSourcePK]
  ) extends ApiModel[DataSourceRef] with Ref[DataSourcePK, DataSourceRef]
