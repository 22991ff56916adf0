/*
 * Wraps a CodeBasePK key; compact rebuilds it around the key's compact form.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class CodeBase(pk: CodeBasePK) extends ApiModel[CodeBase] {

  lazy val compact: CodeBase = this.copy(pk = pk.compact)

}
