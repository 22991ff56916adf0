/*
 * A case class with no fields whose compact form is simply the instance itself.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class ActionAnyContent (
                            ) extends ApiModel[ActionAnyContent] {

  lazy val compact = this

}
