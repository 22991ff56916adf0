/*
 * Primary key of a data source: a location plus a physical location reference, whose UID fields
 * feed GenUID.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel
import io.garsalix.dam.model.utils.GenUID

  case class DataSourcePK(
    location: String,
    physicalLocationRef: PhysicalLocationRef
  ) extends ApiModel[DataSourcePK] with GenUID[DataSourcePK] {
    override val entityType = "DATA_SOURCE"
    /**
     * Evaluated eagerly at construction, so the reference must carry byGUID or byPK; a present
     * GUID wins.
     */
    override val uidFields = Map(
      "location" -> location,
      "physical-location" -> physicalLocationRef.byGUID.getOrElse(physicalLocationRef.byPK.get.guid)
    )
    override lazy val compact: DataSourcePK = copy(physicalLocationRef = physicalLocationRef.compact)
  }
