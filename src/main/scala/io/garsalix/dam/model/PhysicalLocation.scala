/*
 * A named place with latitude, longitude and key; `compact` swaps in the compacted key and keeps
 * the name and coordinates unchanged.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class PhysicalLocation(
                             name : String,
                             lat : Double,
                             lon : Double,
                             pk: PhysicalLocationPK
                           ) extends ApiModel[PhysicalLocation] {
  lazy val compact = this.copy(pk=pk.compact)
}
