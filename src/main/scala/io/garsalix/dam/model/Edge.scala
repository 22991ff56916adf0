/*
 * Holds a named relation between two string endpoints plus a properties string; compact returns
 * itself.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class Edge(
                 from: String
                 ,to: String
                 ,relation: String
                 ,properties: String
               ) extends ApiModel[Edge]{
  lazy val compact: Edge = this
}
