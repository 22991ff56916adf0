/*
 * Keys a model by its name alone, the only UID field; compact returns this instance because no
 * nested reference needs compacting.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

case class ModelPK(
                          name: String
                        ) extends ApiModel[ModelPK] with GenUID[ModelPK] {
  override val entityType = "MODEL"

  override val uidFields: Map[String, String] = Map(
    "name" -> name
  )

  lazy val compact = this
}
