/*
 * Wraps a ProcessRun with a guid and timestamp; compact returns itself.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class StoredProcessRun (
  guid: String,
  timestamp: Long,
  entity: ProcessRun
  ) extends ApiModel[StoredProcessRun] {
  lazy val compact = {
    this
  }
 }
