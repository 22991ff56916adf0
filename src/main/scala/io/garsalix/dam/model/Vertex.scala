/*
 * Model of three string fields whose compact form is itself.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class Vertex(uuid: String, `type`: String, properties: String) extends ApiModel[Vertex] {
  lazy val compact = this
}
