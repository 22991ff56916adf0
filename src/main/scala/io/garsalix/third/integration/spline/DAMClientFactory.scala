/*
 * Builds a DAM entities API client for a Spark job from a Commons configuration and wraps it with
 * a shared actor system and an execution context. The invoker either appends requests to a local
 * file when offline, or sends HTTP requests with a forced User-Agent header and settings layered
 * over the default Typesafe config. Each built client also registers a Spark listener that
 * destroys the shared actor system when the application ends.
 */
package io.garsalix.third.integration.spline

import java.io.{File, FileOutputStream}

import io.garsalix.dam.ManageGarsalixDAMEntitiesApi
import io.garsalix.dam.lineage.spark.lineage.DamEntitiesApiWrapper
import io.garsalix.third.integration.SparkCollectorProjectInfo
import io.garsalix.third.integration.spline.utils.DefaultBlockingIOExecutionContext
import io.swagger.client.core.{ApiInvoker, OfflineApiInvoker, RawHttpBackendHeader}
import org.apache.spark.scheduler.{SparkListener, SparkListenerApplicationEnd}
import org.apache.spark.sql.SparkSession
import org.slf4s.Logging
import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import org.apache.commons.configuration.Configuration

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext
import scala.concurrent.duration._
import scala.language.postfixOps

object DAMClientFactory extends Logging {

  def getDAMClient(configuration: Configuration, spark: SparkSession): DamEntitiesApiWrapper = {
    val cfg = new DamClientConfigurator(configuration)

    val actorSystem = DamClientActorSystem.getOrCreateActorSystem()

    val executionContext =
      // The blocking-IO context is backed by the shared actor system; otherwise the global
      // fork-join context is used.
      if (cfg.useIoExecContext)
        new DefaultBlockingIOExecutionContext(actorSystem)
      else
        ExecutionContext.Implicits.global

    val invoker: ApiInvoker = if (cfg.isOffline) {
      val f: File = new File(cfg.damOfflineFileName)
      // Opened in append mode, so output from earlier runs is kept rather than truncated.
      val out: FileOutputStream = new FileOutputStream(f, true)

      // The stream stays open for the invoker to write to, so its flush and close are handed to
      // the actor system holder instead of being run here.
      DamClientActorSystem.registerFlushOutputFn(out.flush())
      DamClientActorSystem.registerShutdownCleanupFn(out.close())

      new OfflineApiInvoker(outStream = out, actorSystem = actorSystem)
    } else {
      createApiInvoker(cfg, actorSystem)
    }

    val api: ManageGarsalixDAMEntitiesApi = new ManageGarsalixDAMEntitiesApi(
      enableCompaction = cfg.enableEntityCompaction)(ec = executionContext, actorSystem = actorSystem, apiInvoker = invoker
    )

    // The actor system timeout is fixed at 30 seconds, while the futures timeout comes from
    // configuration; each call to getDAMClient adds another listener.
    scheduleActorShutdownOnSparkAppExit(spark,
      actorSysTimeout = 30 seconds,
      futuresTimeout = cfg.damShutdownTimeoutSeconds seconds
    )

    new DamEntitiesApiWrapper(dam = api, executionContext, actorSystem)
  }

  private def createApiInvoker(cfg: DamClientConfigurator, actorSystem: ActorSystem): ApiInvoker = {
    val userAgent = getSparkCollectorUserAgent
    val forcedHeaders: List[RawHttpBackendHeader] = List(new RawHttpBackendHeader("User-Agent", userAgent))
    ApiInvoker.createDefaultInvokerWithForcedHeaders(forcedHeaders, toDamClientConfig(cfg, userAgent))(actorSystem)
  }

  private def toDamClientConfig(cfg: DamClientConfigurator, userAgent: String) = {
    // Values mix String and Boolean, hence the existential bound on the map type.
    val cfgMap: Map[String, _ >: String with Boolean] = Map(
      "dam.uri" -> cfg.serverHost,
      "dam.auth.token" -> cfg.authToken,
      "io.swagger.client.apiRequest.trust-certificates" -> cfg.trustSelfSignedCertificates,
      "io.swagger.client.apiRequest.default-headers.userAgent" -> userAgent
    )

    // Keys from the map win; any key it lacks is read from the default loaded config through
    // withFallback.
    ConfigFactory
      .parseMap(cfgMap.asJava)
      .withFallback(ConfigFactory.load())
  }

  /**
   * A jar named "garsalix-dam-spark-collector-X.jar" gives the user agent
   * "garsalix-dam-spark-collector/X".
   */
  private def getSparkCollectorUserAgent: String = {
    SparkCollectorProjectInfo.assembly_assemblyJarName
      .replace("garsalix-dam-spark-collector-", "garsalix-dam-spark-collector/")
      .replace(".jar", "")
  }

  def scheduleActorShutdownOnSparkAppExit(s: SparkSession, actorSysTimeout: Duration = 30 second, futuresTimeout: Duration = 30 second): Unit = {
    // tear down the DAM actor system once the Spark application ends
    s.sparkContext.addSparkListener(new SparkListener {
      override def onApplicationEnd(applicationEnd: SparkListenerApplicationEnd): Unit = {
        // Both timeouts are captured from the enclosing call when the listener is created.
        DamClientActorSystem.destroyActorSystem(actorSysTimeout, futuresTimeout)
      }
    })
  }

}
