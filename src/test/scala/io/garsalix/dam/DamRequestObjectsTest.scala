/*
 * Calls the auth, personal-data tag and low-level graph request objects through a default invoker,
 * with each request's base path replaced by the URI of a server from DamServerStandIn. The tag and
 * graph tests change the server's state step by step, so each assertion depends on the calls
 * before it.
 */
package io.garsalix.dam

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import io.garsalix.dam.model._
import io.garsalix.dam.server.DamServerStandIn
import io.swagger.client.core.{ApiError, ApiInvoker, ApiRequest}
import io.swagger.client.core.ApiInvoker._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.util.Try

/** The auth, tags and graph request objects through an invoker, their base path on the DAM stand-in. */
class DamRequestObjectsTest {
  val s = DamServerStandIn.start()
  implicit val system: ActorSystem = ActorSystem()
  implicit val invoker: ApiInvoker = ApiInvoker()
  /**
   * Only the base path is replaced, so the operation path, parameters and accepted statuses stay
   * as built.
   */
  def call[T](r: ApiRequest[T]): T = Await.result(r.copy(basePath = s.uri).result, 10.seconds)
  /**
   * Expects the call to fail with an ApiError and returns its HTTP status. Try(...).failed.get
   * throws if the call succeeded.
   */
  def status(r: ApiRequest[_]) = Try(call(r)).failed.get.asInstanceOf[ApiError].status

  @AfterEach def stop(): Unit = { s.stop(); system.terminate() }

  @Test def auth(): Unit = {
    assertFalse(call(AuthTokenManagementApi.getToken("{}", Some(true))).xAuthToken.isEmpty)
    // Each recorded request is (method, path with query, body); the optional flag becomes a query
    // parameter.
    assertEquals(("POST", "/v1/auth/token?propagateAdminRole=true", "{}"), s.requests.head)
    assertEquals(ActionAnyContent(), call(AuthTokenManagementApi.getTokenIndex()))
    assertEquals(ActionAnyContent(), call(AuthTokenManagementApi.getTokenUI()))
  }

  @Test def tags(): Unit = {
    import PersonalDataTagsApi._
    call(addTag(TagSource("pii", "personal", None, None, None)))
    // Updating the tag sets its title, which is what the server then stores.
    call(updateTag("pii", TagSource("pii", "personal", Some("c"), Some("PII"), None)))
    assertEquals(ActionAnyContent(), call(retrieveTags(Some("p"))))
    assertEquals(Seq("PII"), s.stored("tags").map(t => (t \ "title").values))
    call(deleteTag("pii"))
    // Once the tag is deleted, deleting it again gets status 404.
    assertEquals(404, status(deleteTag("pii")))
    assertEquals(Nil, s.stored("tags"))
  }

  @Test def graph(): Unit = {
    import LowLevelGraphOperationsApi._
    val (a, b, c) = (Vertex("a", "T", "{}"), Vertex("b", "U", "{}"), Vertex("c", "T", "{}"))
    val (ab, ba) = (Edge("a", "b", "uses", "{}"), Edge("b", "a", "feeds", "{}"))
    Seq(a, b).foreach(v => call(addVertex(v, Some(true))))
    call(addEdgeTo("a", ab, None))
    call(addEdgeFromTo("b", "a", ba, None))
    assertEquals(a, call(getVertex("a")))
    // The outgoing edges of a are just ab; the "feeds" relation from a gives only ba.
    assertEquals((Seq(ab), Seq(ba)), (call(getEdges("a", Some("out"))), call(getEdgesByRelation("a", "feeds", None))))
    assertEquals(Graph(Seq(a, b), Seq(ab, ba)), call(exportNeighbours("a")))
    assertEquals(true, call(deleteEdges("b", "a")))
    // After this load, the dump below still holds a, b and ab beside c, so loading with the flag
    // false keeps what was there.
    call(load(Graph(Seq(c), Nil), Some(false)))
    assertEquals(Graph(Seq(a, b, c), Seq(ab)), call(dump()))
    // Purging with only T and keep U leaves b, type U, alone, with no edges.
    assertEquals(true, call(purge(Seq("T"), Seq("U"))))
    assertTrue(s.requests.last._2.endsWith("?only=T&keep=U"))
    assertEquals(Graph(Seq(b), Nil), call(dump()))
    assertEquals(true, call(deleteVertex("b")))
    assertEquals(404, status(getVertex("b")))
    // The server answers 201, but the request now accepts only 200, so the call fails carrying
    // status 201.
    assertEquals(201, status(addVertex(a, None).copy(responses = Map(200 -> manifest[ActionAnyContent]))))
    assertEquals("pong", call(ping()))
    Seq(findVertexTimeSeries("a"), dumpRawEvents(), uploadSingleEvent(), uploadRawEventsUI()).foreach(r => assertEquals(ActionAnyContent(), call(r)))
    assertEquals(ActionMultipartFormDataTemporaryFile(), call(uploadRawEvents()))
    // Purging metadata returns a non-empty result.
    assertFalse(call(purgeMetadata(Some(true), None)).isEmpty)
  }
}
