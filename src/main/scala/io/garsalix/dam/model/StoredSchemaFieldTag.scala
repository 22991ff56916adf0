/*
 * Puts a guid and Long timestamp around a SchemaFieldTag; compact yields this instance without
 * reducing it.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel
case class StoredSchemaFieldTag(guid: String, timestamp: Long, entity: SchemaFieldTag) extends ApiModel[StoredSchemaFieldTag] {
  override lazy val compact = this
}
