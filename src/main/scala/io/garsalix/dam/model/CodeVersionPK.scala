/*
 * Code version key: a version string plus a codebase reference, feeding the GenUID fields.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

case class CodeVersionPK(
  version: String,
  codebaseRef: CodeBaseRef
) extends ApiModel[CodeVersionPK] with GenUID[CodeVersionPK] {
  val entityType = "CODE_VERSION"
  val uidFields = Map(
    "version" -> version,
    "codebaseRef" -> codebaseRef.byGUID.getOrElse(codebaseRef.byPK.get.guid)
  )

  override lazy val compact = this.copy(
    codebaseRef = codebaseRef.compact
  )
}
