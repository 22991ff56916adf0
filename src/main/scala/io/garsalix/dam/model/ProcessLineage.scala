/*
 * Names a process lineage with optional operation logic and a key, and compact keeps both texts
 * and compacts only the key.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel
import io.circe.generic.auto._
import io.circe.syntax._

case class ProcessLineage(name: String,
                          operationLogic: Option[String],
                          pk: ProcessLineagePK) extends ApiModel[ProcessLineage] {
  lazy val compact: ProcessLineage = this.copy(pk = pk.compact)

}
