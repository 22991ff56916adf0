/*
 * Wraps a ProcessLineage with a guid and a Long timestamp.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class StoredProcessLineage (
  guid: String,
  timestamp: Long,
  entity: ProcessLineage
  ) extends ApiModel[StoredProcessLineage] {
  lazy val compact = {
    this
  }
 }
