/*
 * Wraps a Process with a guid and Long timestamp.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class StoredProcess (
  guid: String,
  timestamp: Long,
  entity: Process
  ) extends ApiModel[StoredProcess] {
  lazy val compact = {
    this
  }
 }
