/*
 * Tests TimeUtils: unique timestamps strictly increase, and a mocked time is returned as is unless
 * a unique value is needed, in which case the counter goes on one past the last unique value.
 */
package io.garsalix.third.integration

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TimeUtilsTest {
  @Test def uniqueTimestampsIncreaseAndTheMockedTimeWins(): Unit = {
    val unique = Seq.fill(1000)(TimeUtils.getCurrentTimestamp(needsUniqueValue = true))
    assertEquals(unique.sorted.distinct, unique)

    TimeUtils.setMockedTime(100L)
    assertEquals(Seq(100L, 100L), Seq(TimeUtils.getCurrentTimestamp(), TimeUtils.getMockedOrProvidedTs(5L, needsUniqueValue = false)))
    val next = TimeUtils.getMockedOrProvidedTs(5L, needsUniqueValue = true)
    assertEquals(unique.last + 1, next)
    assertEquals(next + 1, TimeUtils.getCurrentTimestamp(needsUniqueValue = true))
  }
}
