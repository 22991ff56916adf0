/*
 * User keyed only by UserPK; compact copies it with the key's compact form.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class User(
  pk: UserPK
)
extends ApiModel[User] {
  lazy val compact: User = copy(pk = pk.compact)
}
