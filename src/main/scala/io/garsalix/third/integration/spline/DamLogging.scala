/*
 * Adds level-checked warn, info and error helpers that prefix each message with "DAM: " and also
 * print to stdout when LOGGING_DEBUG is true.
 */
package io.garsalix.third.integration.spline

import org.slf4s.Logging

/**
  * Trait for some unified base behavior on logging
  *
  */
trait DamLogging extends Logging {

  /**
   * With the default false, nothing goes to stdout unless a subclass overrides this.
   */
  val LOGGING_DEBUG: Boolean = false

  def damLogWarn(msg: => String): Unit = {
    if (LOGGING_DEBUG) println(msg)
    if (log.underlying.isWarnEnabled()) log.underlying.warn(s"DAM: ${msg}")
  }

  def damLogInfo(msg: => String): Unit = {
    if (LOGGING_DEBUG) println(msg)
    if (log.underlying.isInfoEnabled()) log.underlying.info(s"DAM: ${msg}")
  }

  def damLogError(msg: => String, cause: Throwable): Unit = {
    if (LOGGING_DEBUG) {
      println(msg)
      cause.printStackTrace()
    }
    // Errors are logged at warn level with the cause attached; the by-name message is built only
    // if it is printed or logged.
    if (log.underlying.isWarnEnabled()) log.underlying.warn(s"DAM: ${msg}", cause)
  }

}
