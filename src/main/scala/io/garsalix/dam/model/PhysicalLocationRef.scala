/*
 * Refers to a physical location either by GUID or by its city-and-country key, and both fields are
 * optional.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel
import io.circe.generic.auto._

import io.circe.syntax._

case class PhysicalLocationRef(
                                byGUID: scala.Option[String],
                                byPK: scala.Option[PhysicalLocationPK]
                              ) extends ApiModel[PhysicalLocationRef] with Ref[PhysicalLocationPK, PhysicalLocationRef]
