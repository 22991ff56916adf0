/*
 * Wraps a User entity with a guid and timestamp; compact returns itself.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class StoredUser(
  guid: String,
  timestamp: Long,
  entity: User)
extends ApiModel[StoredUser] {
  lazy val compact: StoredUser = this

}
