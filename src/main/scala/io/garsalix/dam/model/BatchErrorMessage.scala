/*
 * Describes one entity error as message, entity type and JSON text; compact returns itself.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchErrorMessage (
  errorMessage: String
  , entityType: String
  , entityJson: String
  ) extends ApiModel[BatchErrorMessage] {
  override lazy val compact: BatchErrorMessage = this
}
