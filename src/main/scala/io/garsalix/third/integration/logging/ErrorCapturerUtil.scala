/*
 * Runs fn, logs any thrown error with msg through damLogError, and returns the result only on
 * success.
 */
package io.garsalix.third.integration.logging

import io.garsalix.third.integration.spline.DamLogging

import scala.util.Try

object ErrorCapturerUtil extends DamLogging {
  def captureErrors[T](msg: => String)(fn: => T): Option[T] = {
    val res = Try(fn)
    res.failed.map(err => damLogError(msg, err))
    res.toOption
  }
}
