/*
 * Key for a process run, built from a process reference and a qualified name.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

case class ProcessRunPK(
                         processRef: ProcessRef
                         , qualifiedName : String
                       ) extends ApiModel[ProcessRunPK] with GenUID[ProcessRunPK] {
  val entityType = "PROCESS_RUN"
  /**
   * Uses byGUID if present, else byPK's guid; .get throws NoSuchElementException when both are
   * None.
   */
  val uidFields: Map[String, String] = Map(
    "processRef" -> processRef.byGUID.getOrElse(processRef.byPK.get.guid),
    "qualifiedName" -> qualifiedName
  )
  /**
   * The positional argument replaces processRef only, so qualifiedName stays as it is.
   */
  lazy val compact = copy(
    processRef.compact
  )
}
