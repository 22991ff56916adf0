/*
 * Checks the shutdown order of DamClientActorSystem. destroyActorSystem waits for the registered
 * futures, including ones registered while it is already waiting, then runs the flush function and
 * then the cleanup function. It terminates the actor system, so the next getOrCreateActorSystem
 * builds a new one. It stops waiting once the second duration runs out.
 */
package io.garsalix.third.integration.spline

import java.util.concurrent.ConcurrentLinkedQueue

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.Future

class DamClientActorSystemTest {
  /**
   * A thread-safe queue, because the futures add events from pool threads; its order is the order
   * the events happened in.
   */
  private val events = new ConcurrentLinkedQueue[String]()
  private def registerShutdownFns(): Unit = {
    DamClientActorSystem.registerFlushOutputFn(events.add("flush"))
    DamClientActorSystem.registerShutdownCleanupFn(events.add("cleanup"))
  }

  @Test def shutdownAwaitsReportsStartedMeanwhileThenFlushesAndCleansUp(): Unit = {
    val system = DamClientActorSystem.getOrCreateActorSystem()
    registerShutdownFns()
    // This future registers a second one only after 300 ms, so shutdown must also await futures
    // registered while it waits, or "stats" would be missing.
    DamClientActorSystem.registerFutureToAwait(Future {
      Thread.sleep(300)
      events.add("report")
      DamClientActorSystem.registerFutureToAwait(Future { Thread.sleep(300); events.add("stats") })
    })

    DamClientActorSystem.destroyActorSystem(10.seconds, 10.seconds)

    assertEquals(Seq("report", "stats", "flush", "cleanup"), events.asScala.toSeq)
    assertTrue(system.whenTerminated.isCompleted)
    assertNotSame(system, DamClientActorSystem.getOrCreateActorSystem())
  }

  @Test def shutdownStopsWaitingAtTheTimeout(): Unit = {
    DamClientActorSystem.getOrCreateActorSystem()
    registerShutdownFns()
    DamClientActorSystem.registerFutureToAwait(Future(Thread.sleep(3000)))
    val start = System.nanoTime()

    // The 200 ms wait limit cuts short the wait on the 3 s future. The whole call must take under
    // 2 s, and flush and cleanup still run afterwards.
    DamClientActorSystem.destroyActorSystem(10.seconds, 200.millis)

    assertTrue((System.nanoTime() - start).nanos < 2.seconds)
    assertEquals(Seq("flush", "cleanup"), events.asScala.toSeq)
  }
}
