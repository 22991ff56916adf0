package io.garsalix.dam.lineage.spark.lineage

/**
 * Keys of the collector settings. They are read from the Spark Hadoop configuration
 * (`spark.hadoop.<key>`), system properties (`-D<key>=`), `dam.properties` and the properties given
 * to `track`; ServerHost and AuthToken also from environment variables (e.g. DAM_INGESTION_URL).
 */
object ConfKeys {
  val ServerHost = "dam.ingestion.url"
  val AuthToken = "dam.ingestion.auth.token"
  val TrustSelfSignedCertificates = "dam.ingestion.trust-self-signed-certificates"
  val Offline = "dam.offline"
  val OfflineFileName = "dam.offline.file"
  val UseIoExecContext = "dam.client.io-execution-context"
  val EntityCompaction = "dam.client.entity-compaction"
  val ShutdownTimeoutSeconds = "dam.client.shutdown-timeout-seconds"

  val User = "dam.user"
  val CodeRepo = "dam.code.repository"
  val CodeVersion = "dam.code.version"
  val Organization = "dam.organization"
  val Projects = "dam.projects"
  val RuntimeEnvironment = "dam.runtime.environment"
  val ProcessName = "dam.process.name"
  val ProcessRunName = "dam.process.run.name"
  val EnvironnementProviderClassName = "dam.environment.provider.class"

  val ColumnLineageFallbackStrategy = "dam.lineage.column-fallback"
  val AutoDatastats = "dam.datastats.enabled"
  val InputDatastats = "dam.datastats.inputs.enabled"
  val InputDatastatsOnlyLineageCols = "dam.datastats.inputs.lineage-columns-only"
  val InputDatastatsKeepFilters = "dam.datastats.inputs.keep-filters"

  val FileDebugLoggerLevel = "dam.debug.file.level"
  val FileDebugLoggerFileName = "dam.debug.file.name"
  val FileDebugLoggerCaptureSpark = "dam.debug.file.capture-spark"
  val MockedCollectorTimestamp = "dam.collector.mocked-timestamp"
}
