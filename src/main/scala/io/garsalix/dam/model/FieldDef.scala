/*
 * Describes one field by name, type string and nullability; compact returns the instance
 * unchanged.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class FieldDef(
                     name: String
                     ,fieldType: String
                     ,nullable: Boolean
                   ) extends ApiModel[FieldDef] {
  lazy val compact: FieldDef = this

}
