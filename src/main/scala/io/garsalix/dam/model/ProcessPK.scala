/*
 * Primary key for a process, built from its qualified name alone, which it passes on as the only
 * UID field under entity type PROCESS.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

case class ProcessPK(
                      qualifiedName: String
                    ) extends ApiModel[ProcessPK] with GenUID[ProcessPK] {
  override val entityType: String = "PROCESS"
  override val uidFields: Map[String, String] = Map(
    "qualifiedName" -> qualifiedName
  )

  /**
   * Compacting gives back this same instance unchanged.
   */
  override lazy val compact: ProcessPK = this
}
