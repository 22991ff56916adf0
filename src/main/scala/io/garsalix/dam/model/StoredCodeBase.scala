/*
 * Pairs a CodeBase with a guid and a Long timestamp.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class StoredCodeBase(guid: String,
                          timestamp: Long,
                          entity: CodeBase
                         ) extends ApiModel[StoredCodeBase] {

  /**
   * Compact returns this same instance, leaving the nested CodeBase unchanged.
   */
  override lazy val compact: StoredCodeBase = this

}
