/*
 * Reads the DAM client settings through the ApacheConfExtractor lookups; every getter looks its
 * key up again on each call and falls back to a fixed default when the key is absent.
 */
package io.garsalix.third.integration.spline

import io.garsalix.dam.lineage.spark.lineage.ConfKeys
import io.garsalix.third.integration.spline.utils.conf.ApacheConfExtractor
import org.apache.commons.configuration.Configuration

/**
 * Settings of the DAM client, from system properties, then the configuration (then environment
 * variables for server and token).
 */
class DamClientConfigurator(val configuration: Configuration) extends ApacheConfExtractor {
  import ConfKeys._

  def useIoExecContext: Boolean = getOptBooleanPropOrConf(UseIoExecContext).getOrElse(true)

  def isOffline: Boolean = getOptBooleanPropOrConf(Offline).getOrElse(false)

  def damOfflineFileName: String = getOptStrPropOrConf(OfflineFileName).getOrElse("dam-offline-requests.log")

  def enableEntityCompaction: Boolean = getOptBooleanPropOrConf(EntityCompaction).getOrElse(false)

  /**
   * Environment variables are consulted only for the server and the token, after system properties
   * and the configuration.
   */
  def serverHost: String = getOptStrPropOrConfOrEnvVar(ServerHost).getOrElse("http://localhost:8080")

  def authToken: String = getOptStrPropOrConfOrEnvVar(AuthToken).getOrElse("")

  def trustSelfSignedCertificates: Boolean = getOptBooleanPropOrConf(TrustSelfSignedCertificates).getOrElse(false)

  /**
   * The value is trimmed before toLong, so " 30 " gives 30, while text that is not a number throws
   * NumberFormatException.
   */
  def damShutdownTimeoutSeconds: Long = getOptStrPropOrConf(ShutdownTimeoutSeconds).map(_.trim.toLong).getOrElse(60L)
}
