/*
 * API entity wrapping a model key; compact lazily copies it with the key compacted.
 */
package io.garsalix.dam.model

import io.swagger.client.core._

// Entities

case class Model(pk: ModelPK) extends ApiModel[Model] {

  lazy val compact: Model = copy(pk = pk.compact)
}
