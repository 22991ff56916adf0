/*
 * An API model with no fields, so compact has nothing to shrink and returns this.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class ActionMultipartFormDataTemporaryFile (
                            ) extends ApiModel[ActionMultipartFormDataTemporaryFile] {

  lazy val compact = this

}
