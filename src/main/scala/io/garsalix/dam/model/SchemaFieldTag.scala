/*
 * Key wrapper for a schema field tag; compact copies it with a compacted key.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class SchemaFieldTag(
   pk: SchemaFieldTagPK
) extends ApiModel[SchemaFieldTag]{
  lazy val compact = copy(pk.compact)
}
