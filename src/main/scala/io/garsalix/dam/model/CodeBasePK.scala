/*
 * Keys a code base by its location string, the only entry it puts in uidFields.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

case class CodeBasePK(location: String) extends ApiModel[CodeBasePK] with GenUID[CodeBasePK] {

  val entityType = "CODE_BASE"

  override val uidFields = Map(
    "location" -> location
  )

  /**
   * Holds nothing beyond location, so compact returns this same instance.
   */
  override val compact: CodeBasePK = this
}
