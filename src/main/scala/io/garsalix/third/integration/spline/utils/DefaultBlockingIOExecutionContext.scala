package io.garsalix.third.integration.spline.utils

import java.lang.Runnable
import akka.actor.ActorSystem

import scala.concurrent.ExecutionContextExecutor

/**
  * Execution context running on a dispatcher of the given actor system, by default its blocking IO dispatcher.
  */
class DefaultBlockingIOExecutionContext(system: ActorSystem, dispatcherName: String = "akka.actor.default-blocking-io-dispatcher") extends ExecutionContextExecutor {
  /**
   * Resolved once at construction. Akka's lookup throws if the name is not configured, so a bad
   * dispatcher name fails here rather than on first use.
   */
  private val dispatcher = system.dispatchers.lookup(dispatcherName)
  
  override def execute(command: Runnable): Unit = dispatcher.execute(command)

  override def reportFailure(cause: Throwable): Unit = dispatcher.reportFailure(cause)
}
