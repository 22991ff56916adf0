/*
 * Carries a Schema with its guid and Long timestamp; the compact form is this same object.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel
case class StoredSchema(guid: String, timestamp: Long, entity: Schema) extends ApiModel[StoredSchema] {
  override lazy val compact = this
}
