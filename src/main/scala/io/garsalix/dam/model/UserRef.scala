/*
 * Identifies a user by an optional GUID string, an optional UserPK, or both.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class UserRef(
                             byGUID: Option[String]
                         ,   byPK: Option[UserPK]
                         ) extends ApiModel[UserRef] with Ref[UserPK, UserRef]
