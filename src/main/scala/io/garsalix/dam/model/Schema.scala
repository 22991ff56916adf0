/*
 * Named schema with a SchemaPK; compact keeps the name and compacts only pk.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class Schema(name:String,pk:SchemaPK) extends ApiModel[Schema] {
    lazy val compact = this.copy(pk = pk.compact)
}
