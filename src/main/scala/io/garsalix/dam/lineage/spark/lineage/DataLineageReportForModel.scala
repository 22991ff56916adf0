/*
 * Groups one lineage report's results into an immutable value: the lineage, the runs, the output
 * source and schema, the dependent events, and optional statistics that may still be pending.
 */
package io.garsalix.dam.lineage.spark.lineage

import io.garsalix.dam.model._

import scala.concurrent.Future

/**
 * datastatsFuture defaults to None, so callers without statistics can leave it out; when it is
 * set, its batch may not be finished yet.
 */
case class DataLineageReportForModel(
                       processLineage : ProcessLineage,
                       lineageRun :LineageRun,
                       outputDatasource : DataSource,
                       outputSchema : Schema,
                       processRun : ProcessRun,
                       dependentEventsBatch : BatchDamEntitiesApiWrapper,
                      datastatsFuture: Option[Future[BatchDamEntitiesApiWrapper]] = None
                     )
