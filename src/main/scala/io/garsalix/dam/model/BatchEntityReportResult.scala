/*
 * Holds a batch's error messages and counts; numErrors is stored separately, not derived from
 * errors.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchEntityReportResult (
  errors: Seq[BatchErrorMessage],
  numErrors: Int,
  numIngested: Int
) extends ApiModel[BatchEntityReportResult] {
  override lazy val compact: BatchEntityReportResult = this
}
