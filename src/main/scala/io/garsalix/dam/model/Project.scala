/*
 * Wraps a project key; compact also compacts that key.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class Project (
                     pk: ProjectPK
                   ) extends ApiModel[Project]{
  lazy val compact = copy(pk = pk.compact)
}
