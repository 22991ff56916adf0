/*
 * Wraps a Project with a guid and Long timestamp; compact is the instance itself.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel
case class StoredProject(guid: String, timestamp: Long, entity: Project) extends ApiModel[StoredProject] {
  override lazy val compact = this
}
