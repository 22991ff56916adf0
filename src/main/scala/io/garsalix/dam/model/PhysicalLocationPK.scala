/*
 * Identifies a physical location by city and country, and supplies the entity type and uid fields
 * that the GenUID mix-in uses.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel
import io.garsalix.dam.model.utils.GenUID
import io.circe.generic.auto._

import io.circe.syntax._

case class PhysicalLocationPK(
                               city: String,
                               country:String
                             ) extends ApiModel[PhysicalLocationPK] with GenUID[PhysicalLocationPK] {

  val entityType = "PHYSICAL_LOCATION"

  // uid is built from the lower-cased location fields
  val uidFields = Map("city"-> city.toLowerCase(), "country"-> country.toLowerCase())

  lazy val compact = this

}
