/*
 * An API model holding one xAuthToken string; compact returns the instance unchanged.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class AuthTokenResponse (
  xAuthToken: String
) extends ApiModel[AuthTokenResponse] {

  lazy val compact = this

}
