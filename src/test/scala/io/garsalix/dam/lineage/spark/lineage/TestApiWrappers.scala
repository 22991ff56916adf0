/*
 * Builds DamEntitiesApiWrapper instances for tests over a swagger client invoker: one whose
 * invoker gets an in-memory byte stream, and one aimed at a given DAM URI. Both use the global
 * execution context and the caller's actor system.
 */
package io.garsalix.dam.lineage.spark.lineage

import java.io.ByteArrayOutputStream

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import io.garsalix.dam.ManageGarsalixDAMEntitiesApi
import io.swagger.client.core.{ApiInvoker, OfflineApiInvoker}

import scala.concurrent.ExecutionContext.Implicits.global

/** API wrappers for tests: sending nowhere, or to a DAM at uri */
object TestApiWrappers {
  def offline()(implicit system: ActorSystem): DamEntitiesApiWrapper = wrap(OfflineApiInvoker(new ByteArrayOutputStream()))

  /**
   * dam.uri overrides the loaded configuration, whose other settings stay as fallback.
   */
  def online(uri: String)(implicit system: ActorSystem): DamEntitiesApiWrapper = wrap(ApiInvoker.createDefaultInvokerWithForcedHeaders(Nil,
    ConfigFactory.parseString(s"""dam.uri = "$uri"""").withFallback(ConfigFactory.load()))(system))

  private def wrap(invoker: ApiInvoker)(implicit system: ActorSystem) =
    new DamEntitiesApiWrapper(new ManageGarsalixDAMEntitiesApi()(global, system, invoker), global, system)
}
