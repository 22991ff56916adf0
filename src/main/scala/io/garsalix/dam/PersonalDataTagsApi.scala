/*
 * Builds tag-service requests without sending them; each method sets a verb, a fixed base URL, a
 * path, the JSON content type and the status code that counts as success. The ApiRequest that
 * comes back must still be run by an invoker.
 */
package io.garsalix.dam

import io.garsalix.dam.model._
import io.swagger.client.core.ApiRequest
import io.swagger.client.core.ApiMethods._

object PersonalDataTagsApi {

  /**
   * Register a tag
   */
  def addTag(body: TagSource): ApiRequest[ActionAnyContent] =
    // Only creation expects 201; the other calls expect 200.
    ApiRequest[ActionAnyContent](POST, "https://tags-service.example", "/v1/tags", "application/json")
      .withBody(body)
      .withSuccessResponse[ActionAnyContent](201)
  

  /**
   * Delete a tag
   */
  def deleteTag(tagName: String): ApiRequest[ActionAnyContent] =
    // withPathParam fills the {tagName} placeholder in this path.
    ApiRequest[ActionAnyContent](DELETE, "https://tags-service.example", "/v1/tag/{tagName}", "application/json")
      .withPathParam("tagName", tagName)
      .withSuccessResponse[ActionAnyContent](200)
  

  /**
   * Get tags information
   */
  def retrieveTags(like: Option[String]): ApiRequest[ActionAnyContent] =
    ApiRequest[ActionAnyContent](GET, "https://tags-service.example", "/v1/tags", "application/json")
      .withQueryParam("like", like)
      .withSuccessResponse[ActionAnyContent](200)
  

  /**
   * Update a tag
   */
  def updateTag(tagName: String, body: TagSource): ApiRequest[ActionAnyContent] =
    ApiRequest[ActionAnyContent](PUT, "https://tags-service.example", "/v1/tag/{tagName}", "application/json")
      .withBody(body)
      .withPathParam("tagName", tagName)
      .withSuccessResponse[ActionAnyContent](200)
  
}
