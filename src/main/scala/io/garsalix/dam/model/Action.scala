/*
 * A case class with no fields as an API model; compact returns this same instance.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class Action (
                    ) extends ApiModel[Action] {

  lazy val compact = this

}
