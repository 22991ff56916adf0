package io.garsalix.third.integration

import java.util.concurrent.atomic.AtomicLong

/**
 * Collector clock, in milliseconds. Once a mocked time is set, it replaces the real and the
 * provided timestamps.
 */
object TimeUtils {
  @volatile private var mockedTime: Option[Long] = None
  private val lastUniqueTs = new AtomicLong(Long.MinValue)

  def setMockedTime(ts: Long): Unit = mockedTime = Some(ts)

  def getCurrentTimestamp(needsUniqueValue: Boolean = false): Long =
    getMockedOrProvidedTs(System.currentTimeMillis(), needsUniqueValue)

  /**
   * With needsUniqueValue, the result is greater than every unique value given before (bumped by
   * one when needed), so two entities never share a timestamp.
   */
  def getMockedOrProvidedTs(ts: Long, needsUniqueValue: Boolean): Long = {
    val t = mockedTime.getOrElse(ts)
    if (needsUniqueValue) lastUniqueTs.updateAndGet(last => math.max(last + 1, t)) else t
  }
}
