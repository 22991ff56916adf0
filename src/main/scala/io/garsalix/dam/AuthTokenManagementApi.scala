/*
 * Builds request descriptions for three token endpoints on one fixed host. Each declares a method,
 * path and JSON content type, and maps only a 200 answer to its result type.
 */
package io.garsalix.dam

import io.garsalix.dam.model.{ActionAnyContent, AuthTokenResponse}
import io.swagger.client.core._

object AuthTokenManagementApi {

  /**
    * Expected answers:
    *   code = 200
    *   response = classOf[AuthTokenResponse]
    * @param body body
    * @param propagateAdminRole propagateAdminRole
    */
  def getToken(body: String, propagateAdminRole: Option[Boolean]): ApiRequest[AuthTokenResponse] =
    // POSTs the string unchanged as the body and passes the optional propagateAdminRole flag as a
    // query parameter.
    ApiRequest[AuthTokenResponse](ApiMethods.POST, "https://api.example", "/v1/auth/token", "application/json")
      .withBody(body)
      .withQueryParam("propagateAdminRole", propagateAdminRole)
      .withSuccessResponse[AuthTokenResponse](200)

  /**
    * Expected answers:
    *   code = 200
    *   response = classOf[ActionAnyContent]
    */
  def getTokenIndex(): ApiRequest[ActionAnyContent] =
    // This GET and getTokenUI take no parameters, share the /v1/auth-ui prefix and decode a 200 as
    // ActionAnyContent.
    ApiRequest[ActionAnyContent](ApiMethods.GET, "https://api.example", "/v1/auth-ui/token-index", "application/json")
      .withSuccessResponse[ActionAnyContent](200)

  /**
    * Expected answers:
    *   code = 200
    *   response = classOf[ActionAnyContent]
    */
  def getTokenUI(): ApiRequest[ActionAnyContent] =
    ApiRequest[ActionAnyContent](ApiMethods.GET, "https://api.example", "/v1/auth-ui/token", "application/json")
      .withSuccessResponse[ActionAnyContent](200)

}
