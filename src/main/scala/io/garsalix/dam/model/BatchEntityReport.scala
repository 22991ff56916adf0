/*
 * Bundles optional sequences of batch metadata records (projects, processes and their runs,
 * lineage, schemas, locations, sources, code, users, stats and model records) into one report. It
 * also derives a compacted copy by compacting each record in every present sequence, while
 * categories that are absent stay None.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

/**
 * Each field is None when that category is absent. An empty Seq stays distinct from None, because
 * compact maps over the Option and Seq without filtering.
 */
case class BatchEntityReport(
     projects: Option[Seq[BatchProject]],
     processes: Option[Seq[BatchProcess]],
     processRuns: Option[Seq[BatchProcessRun]],
     processRunStats: Option[Seq[BatchProcessRunStats]],
     processLineages: Option[Seq[BatchProcessLineage]],
     lineageRuns: Option[Seq[BatchLineageRun]],
     schemas: Option[Seq[BatchSchema]],
     schemaFieldTags: Option[Seq[BatchSchemaFieldTag]],
     physicalLocations: Option[Seq[BatchPhysicalLocation]],
     dataSources: Option[Seq[BatchDataSource]],
     codeVersions: Option[Seq[BatchCodeVersion]],
     codeBases: Option[Seq[BatchCodeBase]],
     users:  Option[Seq[BatchUser]],
     dataStats:  Option[Seq[BatchDataStats]],
     // AI/ML
     models: Option[Seq[BatchModel]],
     modelTrainings: Option[Seq[BatchModelTraining]],
     modelMetrics: Option[Seq[BatchModelMetrics]]

   ) extends ApiModel[BatchEntityReport] {
  /**
   * Being lazy, the copy is built once on first access and then reused. It requires every element
   * type to provide its own compact. For example, projects = Some(Seq(a, b)) becomes
   * Some(Seq(a.compact, b.compact)) with order and length kept, and None stays None.
   */
  override lazy val compact = this.copy(
    projects = projects.map(_.map(_.compact)),
    processes = processes.map(_.map(_.compact)),
    processRuns = processRuns.map(_.map(_.compact)),
    processRunStats = processRunStats.map(_.map(_.compact)),
    processLineages = processLineages.map(_.map(_.compact)),
    lineageRuns = lineageRuns.map(_.map(_.compact)),
    schemas = schemas.map(_.map(_.compact)),
    schemaFieldTags = schemaFieldTags.map(_.map(_.compact)),
    physicalLocations = physicalLocations.map(_.map(_.compact)),
    dataSources = dataSources.map(_.map(_.compact)),
    codeVersions = codeVersions.map(_.map(_.compact)),
    codeBases = codeBases.map(_.map(_.compact)),
    users = users.map(_.map(_.compact)),
    dataStats = dataStats.map(_.map(_.compact)),
    models = models.map(_.map(_.compact)),
    modelTrainings = modelTrainings.map(_.map(_.compact)),
    modelMetrics = modelMetrics.map(_.map(_.compact))

  )
}
