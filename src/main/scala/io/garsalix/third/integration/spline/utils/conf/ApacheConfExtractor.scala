/*
 * Reads optional configuration values, checking JVM system properties first, then the Apache
 * Commons Configuration the implementor supplies, and environment variables last for one string
 * lookup. A missing key, a wrong type or any other non-fatal lookup error is logged and becomes
 * None instead of throwing.
 */
package io.garsalix.third.integration.spline.utils.conf

import java.util.NoSuchElementException

import org.slf4s.Logging
import org.apache.commons.configuration.{Configuration, ConversionException}

import scala.util.Try
import scala.util.control.NonFatal

trait ApacheConfExtractor extends Logging {

  def configuration: Configuration

  /**
   * The variable name is the key upper-cased with dots turned into underscores, e.g. spline.mode
   * becomes SPLINE_MODE.
   */
  def maybeEnvVar(key: String): Option[String] = {
    val envVarName = key.toUpperCase.replace(".","_")
    sys.env.get(envVarName)
  }

  def getOptBooleanPropOrConf(key:String) :Option[Boolean] = {
    // A system property that is set decides the result and never falls through: any value other
    // than true, ignoring case, gives Some(false).
    sys.props.get(key).map(_.toLowerCase == "true") orElse getOptBooleanConf(key)
  }
  def getOptStrPropOrConf(key:String) :Option[String] = {
    sys.props.get(key) orElse getOptStringConf(key)
  }
  def getOptStrPropOrConfOrEnvVar(key:String) :Option[String] = {
    getOptStrPropOrConf(key) orElse maybeEnvVar(key)
  }

  protected def getOptStringSeqConf(key: String): Option[Seq[String]] = {
    getOptConf(key, configuration.getStringArray(key).toSeq)
  }

  protected def getOptBooleanConf(key: String): Option[Boolean] = {
    getOptConf(key, configuration.getBoolean(key))
  }

  protected def getOptStringConf(key: String): Option[String] = {
    getOptConf(key, configuration.getString(key))
  }

  protected def getOptLongConf(key: String): Option[Long] = {
    getOptConf(key, configuration.getLong(key))
  }

  /**
   * Each recover branch logs and rethrows, so the Try stays failed and toOption gives None; a null
   * from the getter also becomes None through Option and flatten.
   */
  private def getOptConf[T](key: String, getConfFn: => T): Option[T] = {
    Try {
      Option(getConfFn)
    } recover {
      // key not found
      case k: NoSuchElementException =>
        log.info(s"Config option $key not found, using default")
        throw k
      // doesn't match expected type
      case c: ConversionException =>
        log.info(s"Likely wrong data type for config option $key", c)
        throw c
      // general case
      case NonFatal(e) =>
        log.info(s"Issue with config option $key", e)
        throw e
    } toOption
  }.flatten

}
