/*
 * Accumulates seventeen optional entity collections into a BatchEntityReport that a
 * BatchEntityReportProxy keeps in an AtomicReference. Each add swaps in an updated copy of that
 * report through atomicallyUpdate. Each collection has two add paths: one takes values that are
 * already Batch* wrapped, and the other takes plain entities and wraps them with a timestamp from
 * the proxy's timestampStrategy. BatchHelpers builds proxies, converts a proxy implicitly to its
 * current report and turns a report back into a proxy. copy and combinedWith derive new proxies
 * from snapshots read with get, and every add method returns the same proxy, so calls can be
 * chained.
 */
package io.garsalix.dam.model

import java.util.concurrent.atomic.AtomicReference

import io.garsalix.dam
import io.garsalix.dam.utils.AtomicRefUtils.AtomicRefUpdateHelper

/**
 * Factories and implicit conversions between a BatchEntityReport and its proxy; each proxy they
 * build gets its own AtomicReference, so later adds to it do not reach the source.
 */
object BatchHelpers {

  /**
   * Wraps an empty proxy, with every collection None and wall-clock timestamps, in a second
   * AtomicReference, so a holder can replace the whole proxy atomically, separately from the
   * updates the proxy makes to its own report.
   */
  def newBatchContainer: AtomicReference[BatchEntityReportProxy] = new AtomicReference[BatchEntityReportProxy](newBatch())

  /**
   * Lets a proxy stand wherever a BatchEntityReport is expected; the conversion reads batch once,
   * so the report it yields is a snapshot and does not see adds made afterwards.
   */
  implicit def fromProxy(proxy: BatchEntityReportProxy): BatchEntityReport = proxy.batch

  implicit class ToProxy(b: BatchEntityReport) {
    /**
     * Seeds a new proxy with every collection of this report, and None fields stay None. The
     * default strategy reads the system clock later, once for each plain entity added, not once
     * here.
     */
    def proxy(timestampStrategy: () => Long = () => System.currentTimeMillis()) =
      BatchHelpers.newBatch(
        b.projects
        , b.processes
        , b.processRuns
        , b.processRunStats
        , b.processLineages
        , b.lineageRuns
        , b.schemas
        , b.schemaFieldTags
        , b.physicalLocations
        , b.dataSources
        , b.codeVersions
        , b.codeBases
        , b.users
        , b.dataStats
        , b.models
        , b.modelTrainings
        , b.modelMetrics
        , timestampStrategy
      )

  }

  /**
   * Every collection defaults to None, so newBatch() is an empty report; timestampStrategy is kept
   * as a function and only called later through newTS.
   */
  def newBatch(
                projects: Option[Seq[BatchProject]] = None
                , processes: Option[Seq[BatchProcess]] = None
                , processRuns: Option[Seq[BatchProcessRun]] = None
                , processRunStats: Option[Seq[BatchProcessRunStats]] = None
                , processLineages: Option[Seq[BatchProcessLineage]] = None
                , lineageRuns: Option[Seq[BatchLineageRun]] = None
                , schemas: Option[Seq[BatchSchema]] = None
                , schemaFieldTags: Option[Seq[BatchSchemaFieldTag]] = None
                , physicalLocations: Option[Seq[BatchPhysicalLocation]] = None
                , dataSources: Option[Seq[BatchDataSource]] = None
                , codeVersions: Option[Seq[BatchCodeVersion]] = None
                , codeBases: Option[Seq[BatchCodeBase]] = None
                , users: Option[Seq[BatchUser]] = None
                , dataStats: Option[Seq[BatchDataStats]] = None
                , models: Option[Seq[BatchModel]] = None
                , modelTrainings: Option[Seq[BatchModelTraining]] = None
                , modelMetrics: Option[Seq[BatchModelMetrics]] = None
                , timestampStrategy: () => Long = () => System.currentTimeMillis()
              ) = new BatchEntityReportProxy(
    projects
    , processes
    , processRuns
    , processRunStats
    , processLineages
    , lineageRuns
    , schemas
    , schemaFieldTags
    , physicalLocations
    , dataSources
    , codeVersions
    , codeBases
    , users
    , dataStats
    , models
    , modelTrainings
    , modelMetrics
    , timestampStrategy
  )

}

/**
 * The constructor arguments only seed batchRef, and afterwards all reads and writes go through
 * that reference. Unlike newBatch, timestampStrategy has no default here, so direct construction
 * must pass one.
 */
class BatchEntityReportProxy(
                              projects: Option[Seq[BatchProject]] = None
                              , processes: Option[Seq[BatchProcess]] = None
                              , processRuns: Option[Seq[BatchProcessRun]] = None
                              , processRunStats: Option[Seq[BatchProcessRunStats]] = None
                              , processLineages: Option[Seq[BatchProcessLineage]] = None
                              , lineageRuns: Option[Seq[BatchLineageRun]] = None
                              , schemas: Option[Seq[BatchSchema]] = None
                              , schemaFieldTags: Option[Seq[BatchSchemaFieldTag]] = None
                              , physicalLocations: Option[Seq[BatchPhysicalLocation]] = None
                              , dataSources: Option[Seq[BatchDataSource]] = None
                              , codeVersions: Option[Seq[BatchCodeVersion]] = None
                              , codeBases: Option[Seq[BatchCodeBase]] = None
                              , users: Option[Seq[BatchUser]] = None
                              , dataStats: Option[Seq[BatchDataStats]] = None
                              , models: Option[Seq[BatchModel]] = None
                              , modelTrainings: Option[Seq[BatchModelTraining]] = None
                              , modelMetrics: Option[Seq[BatchModelMetrics]] = None
                              , timestampStrategy: () => Long
                            ) {

  /**
   * Holds the current report; the add methods replace it with an updated copy rather than changing
   * it in place, which is what lets batch, copy and combinedWith hand out snapshots.
   */
  val batchRef = new AtomicReference[BatchEntityReport](
    BatchEntityReport(
      projects
      , processes
      , processRuns
      , processRunStats
      , processLineages
      , lineageRuns
      , schemas
      , schemaFieldTags
      , physicalLocations
      , dataSources
      , codeVersions
      , codeBases
      , users
      , dataStats
      , models
      , modelTrainings
      , modelMetrics
    )
  )

  /**
   * Reads the report once and seeds a new proxy with it, sharing the same timestampStrategy; the
   * copy gets its own batchRef, so later adds to either proxy are not seen by the other.
   */
  def copy(): BatchEntityReportProxy = {
    val b = batchRef.get()
    new BatchEntityReportProxy(
      b.projects
      , b.processes
      , b.processRuns
      , b.processRunStats
      , b.processLineages
      , b.lineageRuns
      , b.schemas
      , b.schemaFieldTags
      , b.physicalLocations
      , b.dataSources
      , b.codeVersions
      , b.codeBases
      , b.users
      , b.dataStats
      , b.models
      , b.modelTrainings
      , b.modelMetrics,
      timestampStrategy
    )
  }

  /**
   * Returns a new proxy and leaves both inputs as they were; the result keeps this proxy's
   * timestampStrategy and ignores the other one's.
   */
  def combinedWith(otherProxy: BatchEntityReportProxy): BatchEntityReportProxy= {
    // Each batch is read with its own get, so an add landing between the two reads may show in one
    // snapshot and not the other; this proxy's items come first.
    val batchesToCombine = Seq(this, otherProxy).map(_.batchRef.get)

    // Merges one collection from all batches, dropping duplicates; None when nothing remains
    def combine[T](fn: BatchEntityReport => Option[Seq[T]]): Option[Seq[T]] = {
      // distinct compares items with equals and keeps the first occurrence. For example, this
      // holding Some(Seq(a, b)) and the other holding Some(Seq(b, c)) gives Some(Seq(a, b, c)).
      val items = batchesToCombine.map(fn).flatMap(_.getOrElse(Seq.empty[T])).distinct
      // An empty result becomes None even when a side held Some(Nil), so a combined proxy never
      // carries an empty Some, unlike a proxy built only through the add methods.
      if(items.isEmpty) None
      else Some(items)
    }

    new BatchEntityReportProxy(
      combine(_.projects)
      , combine(_.processes)
      , combine(_.processRuns)
      , combine(_.processRunStats)
      , combine(_.processLineages)
      , combine(_.lineageRuns)
      , combine(_.schemas)
      , combine(_.schemaFieldTags)
      , combine(_.physicalLocations)
      , combine(_.dataSources)
      , combine(_.codeVersions)
      , combine(_.codeBases)
      , combine(_.users)
      , combine(_.dataStats)
      , combine(_.models)
      , combine(_.modelTrainings)
      , combine(_.modelMetrics),
      timestampStrategy
    )
  }

  // Timestamp given to entities wrapped by the add*Seq methods
  def newTS: Long = timestampStrategy()

  /**
   * Single-item forms delegate to the Seq forms, so a series of single adds ends newest first:
   * addBatchProject(a) then addBatchProject(b) leaves Some(Seq(b, a)).
   */
  def addBatchProject(o: dam.model.BatchProject) = {
    addBatchProjectSeq(Seq(o))
  }

  /**
   * Same delegation for plain entities; the Project gets its timestamp inside addProjectSeq, while
   * the update runs.
   */
  def addProject(o: dam.model.Project) = {
    addProjectSeq(Seq(o))
  }

  /**
   * New items go in front of the existing ones, in the order given: existing Seq(a) plus Seq(b, c)
   * gives Seq(b, c, a). The field becomes Some even for an empty input, so adding Seq() to None
   * leaves Some(Nil).
   */
  def addBatchProjectSeq(o: Seq[dam.model.BatchProject]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(projects = Some(o ++ batch.projects.getOrElse(Nil)))
    )
    // Returning the proxy itself, not the new report, is what allows chained calls such as
    // addProject(p).addProcess(q).
    this
  }

  /**
   * newTS is called once per entity, so with the clock strategy a list of three projects can carry
   * up to three different timestamps; a strategy returning a constant gives them all the same
   * value.
   */
  def addProjectSeq(o: Seq[dam.model.Project]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(projects = Some(o.map(i => BatchProject(timestamp = newTS, entity = i)) ++ batch.projects.getOrElse(Nil)))
    )
    this
  }

  def addBatchProcess(o: dam.model.BatchProcess) = {
    addBatchProcessSeq(Seq(o))
  }

  def addProcess(o: dam.model.Process) = {
    addProcessSeq(Seq(o))
  }

  /**
   * Processes follow the same prepend rule; the processes already present keep their relative
   * order behind the new ones.
   */
  def addBatchProcessSeq(o: Seq[dam.model.BatchProcess]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(processes = Some(o ++ batch.processes.getOrElse(Nil)))
    )
    this
  }

  def addProcessSeq(o: Seq[dam.model.Process]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(processes = Some(o.map(i => BatchProcess(timestamp = newTS, entity = i)) ++ batch.processes.getOrElse(Nil)))
    )
    this
  }

  def addBatchProcessRun(o: dam.model.BatchProcessRun) = {
    addBatchProcessRunSeq(Seq(o))
  }

  def addProcessRun(o: dam.model.ProcessRun) = {
    addProcessRunSeq(Seq(o))
  }

  def addBatchProcessRunSeq(o: Seq[dam.model.BatchProcessRun]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(processRuns = Some(o ++ batch.processRuns.getOrElse(Nil)))
    )
    this
  }

  /**
   * Each run is wrapped with timestamp from newTS and the run itself as entity. With a strategy of
   * () => 42L, adding r1 and r2 to an empty batch yields Some(Seq(BatchProcessRun(timestamp = 42,
   * entity = r1), BatchProcessRun(timestamp = 42, entity = r2))).
   */
  def addProcessRunSeq(o: Seq[dam.model.ProcessRun]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(processRuns = Some(o.map(i => BatchProcessRun(timestamp = newTS, entity = i)) ++ batch.processRuns.getOrElse(Nil)))
    )
    this
  }

  def addBatchProcessRunStats(o: dam.model.BatchProcessRunStats) = {
    addBatchProcessRunStatsSeq(Seq(o))
  }

  def addProcessRunStats(o: dam.model.ProcessRunStats) = {
    addProcessRunStatsSeq(Seq(o))
  }

  def addBatchProcessRunStatsSeq(o: Seq[dam.model.BatchProcessRunStats]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(processRunStats = Some(o ++ batch.processRunStats.getOrElse(Nil)))
    )
    this
  }

  def addProcessRunStatsSeq(o: Seq[dam.model.ProcessRunStats]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(processRunStats = Some(o.map(i => BatchProcessRunStats(timestamp = newTS, entity = i)) ++ batch.processRunStats.getOrElse(Nil)))
    )
    this
  }

  def addBatchProcessLineage(o: dam.model.BatchProcessLineage) = {
    addBatchProcessLineageSeq(Seq(o))
  }

  def addProcessLineage(o: dam.model.ProcessLineage) = {
    addProcessLineageSeq(Seq(o))
  }

  /**
   * No duplicate check happens on add: adding the same lineage twice keeps both entries, and only
   * combinedWith drops equal items.
   */
  def addBatchProcessLineageSeq(o: Seq[dam.model.BatchProcessLineage]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(processLineages = Some(o ++ batch.processLineages.getOrElse(Nil)))
    )
    this
  }

  def addProcessLineageSeq(o: Seq[dam.model.ProcessLineage]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(processLineages = Some(o.map(i => BatchProcessLineage(timestamp = newTS, entity = i)) ++ batch.processLineages.getOrElse(Nil)))
    )
    this
  }

  def addBatchLineageRun(o: dam.model.BatchLineageRun) = {
    addBatchLineageRunSeq(Seq(o))
  }

  def addLineageRun(o: dam.model.LineageRun) = {
    addLineageRunSeq(Seq(o))
  }

  def addBatchLineageRunSeq(o: Seq[dam.model.BatchLineageRun]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(lineageRuns = Some(o ++ batch.lineageRuns.getOrElse(Nil)))
    )
    this
  }

  def addLineageRunSeq(o: Seq[dam.model.LineageRun]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(lineageRuns = Some(o.map(i => BatchLineageRun(timestamp = newTS, entity = i)) ++ batch.lineageRuns.getOrElse(Nil)))
    )
    this
  }

  def addBatchSchema(o: dam.model.BatchSchema) = {
    addBatchSchemaSeq(Seq(o))
  }

  def addSchema(o: dam.model.Schema) = {
    addSchemaSeq(Seq(o))
  }

  /**
   * Schemas passed already wrapped keep whatever timestamp they carry; timestampStrategy is not
   * consulted on this path.
   */
  def addBatchSchemaSeq(o: Seq[dam.model.BatchSchema]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(schemas = Some(o ++ batch.schemas.getOrElse(Nil)))
    )
    this
  }

  def addSchemaSeq(o: Seq[dam.model.Schema]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(schemas = Some(o.map(i => BatchSchema(timestamp = newTS, entity = i)) ++ batch.schemas.getOrElse(Nil)))
    )
    this
  }

  def addBatchSchemaFieldTag(o: dam.model.BatchSchemaFieldTag) = {
    addBatchSchemaFieldTagSeq(Seq(o))
  }

  def addSchemaFieldTag(o: dam.model.SchemaFieldTag) = {
    addSchemaFieldTagSeq(Seq(o))
  }

  def addBatchSchemaFieldTagSeq(o: Seq[dam.model.BatchSchemaFieldTag]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(schemaFieldTags = Some(o ++ batch.schemaFieldTags.getOrElse(Nil)))
    )
    this
  }

  def addSchemaFieldTagSeq(o: Seq[dam.model.SchemaFieldTag]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(schemaFieldTags = Some(o.map(i => BatchSchemaFieldTag(timestamp = newTS, entity = i)) ++ batch.schemaFieldTags.getOrElse(Nil)))
    )
    this
  }

  def addBatchPhysicalLocation(o: dam.model.BatchPhysicalLocation) = {
    addBatchPhysicalLocationSeq(Seq(o))
  }

  def addPhysicalLocation(o: dam.model.PhysicalLocation) = {
    addPhysicalLocationSeq(Seq(o))
  }

  def addBatchPhysicalLocationSeq(o: Seq[dam.model.BatchPhysicalLocation]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(physicalLocations = Some(o ++ batch.physicalLocations.getOrElse(Nil)))
    )
    this
  }

  def addPhysicalLocationSeq(o: Seq[dam.model.PhysicalLocation]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(physicalLocations = Some(o.map(i => BatchPhysicalLocation(timestamp = newTS, entity = i)) ++ batch.physicalLocations.getOrElse(Nil)))
    )
    this
  }

  def addBatchDataSource(o: dam.model.BatchDataSource) = {
    addBatchDataSourceSeq(Seq(o))
  }

  def addDataSource(o: dam.model.DataSource) = {
    addDataSourceSeq(Seq(o))
  }

  def addBatchDataSourceSeq(o: Seq[dam.model.BatchDataSource]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(dataSources = Some(o ++ batch.dataSources.getOrElse(Nil)))
    )
    this
  }

  /**
   * Calling this with an empty sequence still goes through atomicallyUpdate and turns a None
   * dataSources field into Some(Nil).
   */
  def addDataSourceSeq(o: Seq[dam.model.DataSource]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(dataSources = Some(o.map(i => BatchDataSource(timestamp = newTS, entity = i)) ++ batch.dataSources.getOrElse(Nil)))
    )
    this
  }

  def addBatchCodeVersion(o: dam.model.BatchCodeVersion) = {
    addBatchCodeVersionSeq(Seq(o))
  }

  def addCodeVersion(o: dam.model.CodeVersion) = {
    addCodeVersionSeq(Seq(o))
  }

  def addBatchCodeVersionSeq(o: Seq[dam.model.BatchCodeVersion]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(codeVersions = Some(o ++ batch.codeVersions.getOrElse(Nil)))
    )
    this
  }

  def addCodeVersionSeq(o: Seq[dam.model.CodeVersion]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(codeVersions = Some(o.map(i => BatchCodeVersion(timestamp = newTS, entity = i)) ++ batch.codeVersions.getOrElse(Nil)))
    )
    this
  }

  def addBatchCodeBase(o: dam.model.BatchCodeBase) = {
    addBatchCodeBaseSeq(Seq(o))
  }

  def addCodeBase(o: dam.model.CodeBase) = {
    addCodeBaseSeq(Seq(o))
  }

  def addBatchCodeBaseSeq(o: Seq[dam.model.BatchCodeBase]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(codeBases = Some(o ++ batch.codeBases.getOrElse(Nil)))
    )
    this
  }

  def addCodeBaseSeq(o: Seq[dam.model.CodeBase]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(codeBases = Some(o.map(i => BatchCodeBase(timestamp = newTS, entity = i)) ++ batch.codeBases.getOrElse(Nil)))
    )
    this
  }

  def addBatchUser(o: dam.model.BatchUser) = {
    addBatchUserSeq(Seq(o))
  }

  def addUser(o: dam.model.User) = {
    addUserSeq(Seq(o))
  }

  def addBatchUserSeq(o: Seq[dam.model.BatchUser]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(users = Some(o ++ batch.users.getOrElse(Nil)))
    )
    this
  }

  /**
   * Each user is wrapped on its own, so passing the same user twice keeps two entries, each with
   * its own call to the timestamp strategy.
   */
  def addUserSeq(o: Seq[dam.model.User]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(users = Some(o.map(i => BatchUser(timestamp = newTS, entity = i)) ++ batch.users.getOrElse(Nil)))
    )
    this
  }

  def addBatchDataStats(o: dam.model.BatchDataStats) = {
    addBatchDataStatsSeq(Seq(o))
  }

  def addDataStats(o: dam.model.DataStats) = {
    addDataStatsSeq(Seq(o))
  }

  def addBatchDataStatsSeq(o: Seq[dam.model.BatchDataStats]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(dataStats = Some(o ++ batch.dataStats.getOrElse(Nil)))
    )
    this
  }

  /**
   * Data stats are prepended like every other collection: adding Seq(s2) to an existing Seq(s1)
   * leaves Some(Seq(wrapped s2, s1)).
   */
  def addDataStatsSeq(o: Seq[dam.model.DataStats]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(dataStats = Some(o.map(i => BatchDataStats(timestamp = newTS, entity = i)) ++ batch.dataStats.getOrElse(Nil)))
    )
    this
  }

  def addBatchModel(o: dam.model.BatchModel) = {
    addBatchModelSeq(Seq(o))
  }

  def addModel(o: dam.model.Model) = {
    addModelSeq(Seq(o))
  }

  def addBatchModelSeq(o: Seq[dam.model.BatchModel]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(models = Some(o ++ batch.models.getOrElse(Nil)))
    )
    this
  }

  def addModelSeq(o: Seq[dam.model.Model]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(models = Some(o.map(i => BatchModel(timestamp = newTS, entity = i)) ++ batch.models.getOrElse(Nil)))
    )
    this
  }

  def addBatchModelTraining(o: dam.model.BatchModelTraining) = {
    addBatchModelTrainingSeq(Seq(o))
  }

  def addModelTraining(o: dam.model.ModelTraining) = {
    addModelTrainingSeq(Seq(o))
  }

  def addBatchModelTrainingSeq(o: Seq[dam.model.BatchModelTraining]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(modelTrainings = Some(o ++ batch.modelTrainings.getOrElse(Nil)))
    )
    this
  }

  /**
   * Wrapping uses this proxy's timestampStrategy, so trainings added to a copy() share the clock
   * of the proxy it was copied from.
   */
  def addModelTrainingSeq(o: Seq[dam.model.ModelTraining]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(modelTrainings = Some(o.map(i => BatchModelTraining(timestamp = newTS, entity = i)) ++ batch.modelTrainings.getOrElse(Nil)))
    )
    this
  }

  def addBatchModelMetrics(o: dam.model.BatchModelMetrics) = {
    addBatchModelMetricsSeq(Seq(o))
  }

  def addModelMetrics(o: dam.model.ModelMetrics) = {
    addModelMetricsSeq(Seq(o))
  }

  def addBatchModelMetricsSeq(o: Seq[dam.model.BatchModelMetrics]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(modelMetrics = Some(o ++ batch.modelMetrics.getOrElse(Nil)))
    )
    this
  }

  /**
   * Last of the seventeen collections; each of them has this same set of four add methods, two
   * taking a sequence and two taking a single item.
   */
  def addModelMetricsSeq(o: Seq[dam.model.ModelMetrics]) = {
    batchRef.atomicallyUpdate(
      batch => batch.copy(modelMetrics = Some(o.map(i => BatchModelMetrics(timestamp = newTS, entity = i)) ++ batch.modelMetrics.getOrElse(Nil)))
    )
    this
  }


  /**
   * Returns whatever report batchRef holds right now. A held result stays fixed, so callers must
   * call batch again to see later adds.
   */
  def batch = batchRef.get()

}
