/*
 * Wraps a process key, and compact rebuilds it with the key's compacted form.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel
import io.circe.generic.auto._

import io.circe.syntax._

case class Process(pk: ProcessPK) extends ApiModel[Process] {
  lazy val compact: Process = this.copy(pk = pk.compact)
}
