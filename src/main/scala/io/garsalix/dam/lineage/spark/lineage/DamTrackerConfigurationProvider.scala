/*
 * Gathers tracker settings from layered sources and offers typed readers for the debug-file logger
 * and a mocked collector clock. Writes made through updateConf and its setters go into an
 * in-memory layer that sits above the other sources, so later reads through conf see them at once.
 * The persistence factory key is written during construction, so a caller can still replace it
 * through updateConf.
 */
package io.garsalix.dam.lineage.spark.lineage

import io.garsalix.third.integration.spline.utils.conf.ApacheConfExtractor
import org.apache.log4j.Level
import org.apache.spark.sql.SparkSession
import org.apache.commons.configuration._
import za.co.absa.spline.harvester.conf.HadoopConfiguration

import scala.collection.JavaConverters._
import scala.util.Try

class DamTrackerConfigurationProvider(sparkSession: SparkSession) extends ApacheConfExtractor {

  import ConfKeys._

  val damPropertiesFileName = "dam.properties"
  /**
   * If dam.properties cannot be loaded, the Try yields None and flatten below drops that source,
   * so construction does not fail.
   */
  val propFileConfOpt = Try {
    new PropertiesConfiguration(damPropertiesFileName)
  }.toOption

  val systemConfOpt = Some(new SystemConfiguration)
  val hadoopConfOpt = Some(new HadoopConfiguration(sparkSession.sparkContext.hadoopConfiguration))

  /** Values set through updateConf. */
  val overrides = new BaseConfiguration

  /**
   * CompositeConfiguration returns a key from the first source that holds it, so values set through
   * updateConf win over Hadoop settings, which win over system properties, which win over
   * dam.properties.
   */
  val conf = new CompositeConfiguration(Seq(Some(overrides), hadoopConfOpt, systemConfOpt, propFileConfOpt).flatten.asJava)

  override val configuration = conf
  updateConf("spline.persistence.factory", "io.garsalix.third.integration.spline.DAMPersistenceFactory")

  /**
   * Only INFO, DEBUG or WARN are accepted, in any letter case. For example, "debug" gives
   * Some(DEBUG), while "trace" or "off" give None.
   */
  def parseFileDebugConf(s: String): Option[Level] = {
    val allowed = Set("INFO", "DEBUG", "WARN")
    if (!allowed.contains(s.toUpperCase)) {
      None
    } else {
      Try {
        Level.toLevel(s.toUpperCase, Level.INFO)
      }.toOption
    }
  }

  /**
   * Here and in the readers below, the JVM system property is read directly first, so it wins even
   * over a value set through updateConf for the same key.
   */
  def maybeDamFileDebugLevel: Option[Level] = {
    sys.props.get(FileDebugLoggerLevel)
      .orElse(
        getOptStringConf(FileDebugLoggerLevel)
      ).flatMap(parseFileDebugConf)
  }

  def damFileDebugFileName: String = {
    sys.props.get(FileDebugLoggerFileName)
      .orElse(
        getOptStringConf(FileDebugLoggerFileName)
      ).getOrElse("dam-collector-debug-file.log")

  }

  def damFileDebugCaptureSparkLogs: Boolean = {
    // A system property counts as true only when it equals "true" ignoring case. A value such as
    // "yes" gives false and does not fall through to conf.
    sys.props.get(FileDebugLoggerCaptureSpark).map(_.toLowerCase == "true")
      .orElse(
        getOptBooleanConf(FileDebugLoggerCaptureSpark)
      ).getOrElse(false)
  }

  def damMockedCollectorTimestamp: Option[Long] = {
    // A non-numeric system property makes toLong throw NumberFormatException.
    sys.props.get(MockedCollectorTimestamp).map(_.toLong)
      .orElse(
        getOptLongConf(MockedCollectorTimestamp)
      )
  }

  /**
   * setProperty replaces a value already set for k through updateConf.
   */
  def updateConf(k: String, v: Any) = {
    overrides.setProperty(k, v)
  }

  def setDamIngestionUrl(url: String) = {
    updateConf(ServerHost, url)
  }

  def setAuthToken(token: String) = {
    updateConf(AuthToken, token)
  }

  def setCurrentUser(user: String) = {
    updateConf(User, user)
  }

  def setCurrentCode(repository: String, version: String) = {
    updateConf(CodeRepo, repository)
    updateConf(CodeVersion, version)
  }

}
