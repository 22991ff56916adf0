/*
 * Checks that OfflineApiInvoker writes each request to the given stream as one line, instead of
 * sending it. The line holds the method and the URL, followed by the compact JSON body when there
 * is one. It still answers with a fitting result: the reported entity with its guid, or a batch
 * result counting the ingested entities.
 */
package io.swagger.client.core

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8

import akka.actor.ActorSystem
import io.garsalix.dam.{ManageGarsalixDAMEntitiesApiRequests, PersonalDataTagsApi}
import io.garsalix.dam.model._
import io.garsalix.dam.model.BatchHelpers._
import io.swagger.client.core.ApiInvoker._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class OfflineApiInvokerTest {
  /**
   * Collects everything the invoker writes; lines splits it on newlines for the assertions.
   */
  private val out = new ByteArrayOutputStream()
  private implicit val system: ActorSystem = ActorSystem("offline-test")
  private implicit val invoker: ApiInvoker = OfflineApiInvoker(out)
  private val requests = new ManageGarsalixDAMEntitiesApiRequests {
    val serverHost = "http://dam:8080"
    // With compaction on, the posted body refers to the process by its guid instead of its full
    // key, as the expected line shows.
    val enableCompaction = true
  }

  private def send[T](r: ApiRequest[T]): T = Await.result(r.result, 10.seconds)
  private def lines: Seq[String] = new String(out.toByteArray, UTF_8).split("\n").toSeq

  /**
   * JUnit creates a test instance per test method, so each test has its own ActorSystem, and it is
   * terminated here.
   */
  @AfterEach def stop(): Unit = Await.ready(system.terminate(), 10.seconds)

  @Test def writesEachRequestAsOneLine(): Unit = {
    send(requests.getProcessRunsRequest(Seq("a", "b")))
    send(PersonalDataTagsApi.deleteTag("my tag"))
    send(PersonalDataTagsApi.retrieveTags(like = None))
    // Repeated guids become repeated query keys, and the space in "my tag" is percent-encoded; the
    // tag requests go to their own host, not serverHost.
    assertEquals(Seq(
      "GET http://dam:8080/v1/dam/api/base-entities/process-runs?guid=a&guid=b",
      "DELETE https://tags-service.example/v1/tag/my%20tag",
      "GET https://tags-service.example/v1/tags"), lines)
  }

  @Test def sendsTheCompactBodyAndAnswersTheStoredEntity(): Unit = {
    val processRun = ProcessRun(ProcessRunPK(ProcessRef(None, Some(ProcessPK("p"))), "r1"), None, None, None, None)
    val stored = send(requests.reportProcessRunRequest(processRun))
    assertEquals(Seq("POST http://dam:8080/v1/dam/api/base-entities/process-runs " +
      s"""{"pk":{"processRef":{"byGUID":"${ProcessPK("p").guid}"},"qualifiedName":"r1"}}"""), lines)
    assertEquals(processRun.pk.guid, stored.guid)
    // The answered entity equals processRun.compact, the same form that was written as the body.
    assertEquals(processRun.compact, stored.entity)

    val batch = newBatch().addProcessRun(processRun).addUser(User(UserPK("u")))
    // The batch holds a process run and a user, so 2 entities are counted as ingested.
    assertEquals(2, send(requests.reportEntityBatchRequest(batch)).numIngested)
  }
}
