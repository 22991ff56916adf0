/*
 * Pairs an entity type with that entity's JSON text; compact returns the instance unchanged.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class EntityDef(
                      entityType: String
                      ,entityAsJson: String
                    ) extends ApiModel[EntityDef]{
  lazy val compact: EntityDef = this
}
