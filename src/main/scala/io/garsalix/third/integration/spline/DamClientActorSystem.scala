package io.garsalix.third.integration.spline

import java.util.concurrent.ConcurrentHashMap

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory

import scala.collection.JavaConverters._
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.Try

/**
 * The actor system of the DAM client, shared by every collector of the JVM, and what must happen
 * before it goes away: reports still running, output to flush, resources to close.
 */
object DamClientActorSystem extends DamLogging {

  private var actorSystem: Option[ActorSystem] = None
  private val futuresToAwait = ConcurrentHashMap.newKeySet[Future[_]]()
  private var flushOutputFns = List.empty[() => Unit]
  private var shutdownCleanupFns = List.empty[() => Unit]

  /**
   * Daemon threads, so a Spark application that ends without stopping its context is not held up.
   */
  def getOrCreateActorSystem(): ActorSystem = synchronized {
    actorSystem.getOrElse {
      val system = ActorSystem("dam-client", ConfigFactory.parseString("akka.daemonic = on").withFallback(ConfigFactory.load()))
      actorSystem = Some(system)
      system
    }
  }

  def registerFlushOutputFn(fn: => Unit): Unit = synchronized {
    flushOutputFns :+= (() => fn)
  }

  def registerShutdownCleanupFn(fn: => Unit): Unit = synchronized {
    shutdownCleanupFns :+= (() => fn)
  }

  /** Kept until it completes */
  def registerFutureToAwait(f: Future[_]): Unit = {
    futuresToAwait.add(f)
    f.onComplete(_ => futuresToAwait.remove(f))(ExecutionContext.global)
  }

  /**
   * Waits up to futuresTimeout for the registered futures (also those registered meanwhile), then
   * flushes, terminates the actor system (waiting up to actorSysTimeout) and runs the cleanups.
   * A later getOrCreateActorSystem starts a new system.
   */
  def destroyActorSystem(actorSysTimeout: Duration, futuresTimeout: Duration): Unit = synchronized {
    val deadline = futuresTimeout match {
      case d: FiniteDuration => Some(d.fromNow)
      case _ => None
    }
    def remaining = deadline.map(_.timeLeft).getOrElse(Duration.Inf)
    var pending = futuresToAwait.asScala.toList
    while (pending.nonEmpty && remaining > Duration.Zero) {
      pending.foreach(f => Try(Await.ready(f, remaining)))
      pending = futuresToAwait.asScala.toList.filterNot(_.isCompleted)
    }
    if (pending.nonEmpty) damLogWarn(s"DAM client shutdown: ${pending.size} reports still running after $futuresTimeout")
    flushOutputFns.foreach(fn => Try(fn()).failed.foreach(damLogError("DAM client shutdown: flush failed", _)))
    actorSystem.foreach(system => Try(Await.ready(system.terminate(), actorSysTimeout)))
    shutdownCleanupFns.foreach(fn => Try(fn()).failed.foreach(damLogError("DAM client shutdown: cleanup failed", _)))
    actorSystem = None
    flushOutputFns = Nil
    shutdownCleanupFns = Nil
  }
}
