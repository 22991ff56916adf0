/*
 * Primary key of a project: its name alone, which is also the only field listed in uidFields.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

case class ProjectPK(name:String) extends ApiModel[ProjectPK] with GenUID[ProjectPK] {
    val entityType = "PROJECT"
    lazy val compact:ProjectPK = this
    val uidFields = Map(
    "name" -> name
  )
}
