/*
 * Pairs a Long timestamp with a User; compact swaps in the user's compact form.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchUser(timestamp: Long, entity: User) extends ApiModel[BatchUser] {
  lazy val compact: BatchUser = this.copy(entity = entity.compact)
}
