/*
 * User key holding a single name, with a fixed "USER" entity type and a name-only field map for
 * GenUID.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

case class UserPK(
  name: String
)
extends ApiModel[UserPK]
with GenUID[UserPK] {

  val entityType = "USER"
  lazy val compact: UserPK = this
  val uidFields: Map[String, String] = Map(
        "name" -> name
  )
}
