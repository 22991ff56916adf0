/*
 * Adds DAM lineage methods to DataFrames and to SparkSession through implicit classes. The
 * DataFrame methods report a dataset as a named datasource: they build a fake in-memory save
 * command and pass its query execution to the Spark success listener. track is the setup entry
 * point. It layers caller settings over the tracker configuration and can turn on file debug
 * logging and a mocked clock. It then registers machine-learning and pandas-conversion hooks, and
 * finally enables Spline lineage tracking with the DAM configurer.
 */
package io.garsalix.dam.lineage.spark.lineage

import org.apache.spark.sql.execution.datasources.SaveIntoDataSourceCommand
import org.apache.spark.sql.{DataFrame, SparkSession}

import io.garsalix.third.integration.SparkCollectorProjectInfo
import io.garsalix.third.integration.dataconversions.SparkToPandasConvTracker
import io.garsalix.third.integration.h2o.H2oPredictLineageListener
import io.garsalix.third.integration.kpi.fakedatastats.KpiDatastatsExtractor
import io.garsalix.third.integration.ml.Notified
import io.garsalix.third.integration.logging.ErrorCapturerUtil
import io.garsalix.third.integration.spline.{DamLogging, MachineLearningTrainListener}
import org.apache.spark.sql.dam.{DamFakeInMemDatasource, DamSparkHacks}
import za.co.absa.spline.harvester.SparkLineageInitializer._
import io.garsalix.third.integration.logging.SparkLog4jHacks
import io.garsalix.third.integration.TimeUtils

object Implicits extends DamLogging {
  private val executionContext = scala.concurrent.ExecutionContext.global

  def getDamSparkCollectorVersion(): String = s"{ ${SparkCollectorProjectInfo.toString} }"

  implicit class SparkDataFrameDAMWrapper(df: org.apache.spark.sql.Dataset[org.apache.spark.sql.Row]) {
    // Overload without the optional name arguments
    def reportAsDamDatasource(location: String, datasourceType: String): DataFrame =
      reportAsDamDatasource(location, datasourceType, None, None)

    /**
     * Returns df unchanged, because reporting is a side effect. With the defaults,
     * df.reportAsDamDatasource("x") reports location x with type in-memory-dataframe.
     */
    def reportAsDamDatasource(location: String,
                              datasourceType: String = "in-memory-dataframe",
                              customName: Option[String] = None,
                              logicalDatasource: Option[String] = None
                             ): DataFrame = {
      // create fake save command, register lineage
      getFakeSaveQe(location, datasourceType, customName, logicalDatasource)
        // call query listener
        .foreach(fakeSaveQe => DamSparkHacks.callSparkListenerOnSuccess(functionName = "save", queryExecution = fakeSaveQe))
      df

    }

    // Overload without the optional name arguments
    def reportAsDamJdbcDatasource(dbType: String, schemaName: String, tableName: String, maybeDatabaseName: Option[String]): DataFrame =
      reportAsDamJdbcDatasource(dbType, schemaName, tableName, maybeDatabaseName, None, None)

    def reportAsDamJdbcDatasource(dbType: String, schemaName: String, tableName: String, maybeDatabaseName: Option[String] = None,
                                   customName: Option[String] = None,
                                   logicalDatasource: Option[String] = None
                                 ): DataFrame = {
      // Joins the non-empty parts with dots. Some("db"), "public", "t" gives db.public.t, while
      // None, "", "t" gives just t. For dbType postgres, the location then reads "postgres:
      // db.public.t".
      val schemaAndTableName = (maybeDatabaseName ++ Seq(schemaName, tableName)).filter(_.nonEmpty).mkString(".")
      reportAsDamDatasource(s"$dbType: $schemaAndTableName", datasourceType = dbType, customName=customName, logicalDatasource=logicalDatasource)
    }

    def reportAsKPI(name: String, logicalName: String,
                    datasourceType: String = KpiDatastatsExtractor.DEFAULT_KPI_DATASOURCE_TYPE
                   ) = {
      val path = DamFakeInMemDatasource.inMemPath(name)
      // The derived path is tagged as a KPI before reportAsDamDatasource runs, so the tag already
      // exists when the listener handles the fake save. The name also serves as the custom name.
      KpiDatastatsExtractor.tagAsKpi(path)
      reportAsDamDatasource(path, datasourceType, customName = Some(name), logicalDatasource = Some(logicalName))
    }

    def getFakeSaveQe(location: String, datasourceType: String, customName: Option[String], logicalDatasource: Option[String]) = {
      ErrorCapturerUtil.captureErrors(s"Error in ${methodInfo(location, datasourceType, customName)}") {
        damLogInfo(s"SparkDataFrameDAMWrapper: ${methodInfo(location, datasourceType, customName)}")
        // Name overrides are stored under the location before the plan is built, so they are
        // already registered when the listener is called for this location.
        customName.foreach{name =>
          DatasourceNameOverrides.addOverride(location, name)
        }
        logicalDatasource.foreach{ logicalName =>
          DatasourceLogicalNameOverrides.addOverride(location, logicalName)
        }
        // Trigger the query listener ourselves by building a fake in-memory save command
        val fakeSavePlan: SaveIntoDataSourceCommand =
          DamFakeInMemDatasource.createFakeInMemSaveCommand(
            df,
            location,
            format = datasourceType
          )
        // Wraps the fake command in a QueryExecution, which becomes the result of the captured
        // block.
        df.sparkSession.sessionState.executePlan(fakeSavePlan)
      }

    }

    private def methodInfo(location: String, datasourceType: String, customName: Option[String]) = {
      s"df.getFakeSaveQe(location='$location', datasourceType='$datasourceType', name='$customName')"
    }
  }

  implicit class SparkSessionDAMWrapper(sparkSession: SparkSession) {
    /**
     * Order matters here. Values passed to track go into the provider's override layer before any
     * setting is read, so newProperties can also switch on debug logging or the mocked clock,
     * unless a system property for that key is set.
     */
    def track(
               damIngestionUrl: Option[String] = None
               , damIngestionAuthToken: Option[String] = None
               , newProperties: Seq[(String, Any)]
             ): SparkSession = {
      val confProvider = new DamTrackerConfigurationProvider(sparkSession)
      // replace values if directly provided to "track"
      damIngestionUrl.foreach(
        confProvider.setDamIngestionUrl
      )
      damIngestionAuthToken.foreach(
        confProvider.setAuthToken
      )
      newProperties.foreach { case (k, v) =>
        confProvider.updateConf(k, v)
      }
      println(s"maybeDamFileDebugLevel: ${confProvider.maybeDamFileDebugLevel}")
      // The file logger is attached only when the level resolves to INFO, DEBUG or WARN. The file
      // name defaults to dam-collector-debug-file.log, and Spark logs are captured only when that
      // flag resolves to true.
      confProvider.maybeDamFileDebugLevel.foreach { level =>
        log.warn(s"Activating DAM debug logging to file: ${confProvider.damFileDebugFileName} (CaptureSparkLogs: ${confProvider.damFileDebugCaptureSparkLogs})")
        println(s"Activating DAM debug logging to file: ${confProvider.damFileDebugFileName}")
        SparkLog4jHacks.addDamDebugFileLogger(
          sparkSession,
          fileName = confProvider.damFileDebugFileName,
          newLevel = level,
          captureSparkLogs = confProvider.damFileDebugCaptureSparkLogs
        )
        log.warn(s"Done activating DAM debug logging to a file")
        println(s"Done activating DAM debug logging to a file")
      }

      damLogWarn(s"Spark version: ${sparkSession.version}")
      damLogWarn(s"DAM Spark collector build info: ${Implicits.getDamSparkCollectorVersion()}")

      // Check for mocked collector timestamp
      confProvider.damMockedCollectorTimestamp.foreach{mockTimestamp =>
        damLogWarn(s"Activating fake DAM Spark collector time: $mockTimestamp")
        // The mocked time is installed before the configurer and listeners are created.
        TimeUtils.setMockedTime(mockTimestamp)
      }

      // Build the DAM-specific Spline configurer
      val damConfigurer = new DamSplineConfigurer(confProvider.conf, sparkSession)

      // Also register ML event-bus listeners
      val applicationId = sparkSession.sparkContext.applicationId
      // queryExecutionEventHandler builds a new handler on every call, so this one instance is
      // shared by the ML train listener and the pandas tracker. lineageDispatcher is a lazy val,
      // so repeated reads return the same dispatcher.
      val eventHandler = damConfigurer.queryExecutionEventHandler
      val lineageDispatcher = damConfigurer.lineageDispatcher
      val apiWrapper = lineageDispatcher.apiWrapper
      val h2oPredictListener = new H2oPredictLineageListener()
      // Each track call registers fresh listener instances on Notified.eventBus.
      Notified.eventBus.register(h2oPredictListener)
      // The train listener receives the live composite conf, so it sees the overrides made earlier
      // in this call.
      val listener  = new MachineLearningTrainListener(applicationId, eventHandler, confProvider.conf)(apiWrapper)
      Notified.eventBus.register(listener)

      // Register lineage resolver for H2o predict
      H2oPredictLineageListener.registerLineageResolver()

      // Register listener for pandas conversion
      SparkToPandasConvTracker.setQeHander(eventHandler)

      // Actually enable lineage listener
      sparkSession.enableLineageTracking(damConfigurer)
    }
  }

}
