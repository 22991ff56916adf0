/*
 * Code version record whose compact form compacts its key and each maintainer reference.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class CodeVersion(
  pk: CodeVersionPK,
  maintainersRefs: Seq[UserRef]
) extends ApiModel[CodeVersion] {
  override lazy val compact = this.copy(
    pk = pk.compact,
    maintainersRefs = maintainersRefs.map(_.compact)
  )
}
