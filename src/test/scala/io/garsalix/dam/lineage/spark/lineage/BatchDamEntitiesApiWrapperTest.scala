package io.garsalix.dam.lineage.spark.lineage

import akka.actor.ActorSystem
import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.dam.model._
import io.garsalix.dam.server.DamServerStandIn
import io.garsalix.third.integration.TimeUtils
import io.garsalix.third.integration.spline.DamClientActorSystem
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.concurrent.Await
import scala.concurrent.duration._

class BatchDamEntitiesApiWrapperTest {
  private val server = DamServerStandIn.start()
  private implicit val system: ActorSystem = DamClientActorSystem.getOrCreateActorSystem()

  @AfterEach def stop(): Unit = {
    server.stop()
    DamClientActorSystem.destroyActorSystem(10.seconds, 10.seconds)
  }

  private def names(kind: String) = server.stored(kind).map(e => (e \ "pk" \ "name").values)

  @Test def combinedBatchReachesDamWhileCopiesStayApart(): Unit = {
    TimeUtils.setMockedTime(1234L)
    val api = TestApiWrappers.online(server.uri)
    val a = api.toBatchContainer
    User(UserPK("alice")).enqueToBatch()(a.Implicits.implicitBatchItemsCont)
    // The copy already holds alice, so adding carol gives it two users while a keeps only alice.
    val copy = a.mkCopy()
    User(UserPK("carol")).enqueToBatch()(copy.Implicits.implicitBatchItemsCont)
    val b = api.toBatchContainer
    User(UserPK("alice")).enqueToBatch()(b.Implicits.implicitBatchItemsCont)
    Project(ProjectPK("p")).enqueToBatch()(b.Implicits.implicitBatchItemsCont)

    Await.result(a.combineWith(b).reportToDamAndLogErrorNonBlocking(), 30.seconds)

    assertEquals(Seq("alice"), names("user"))
    assertEquals(Seq("p"), names("project"))
    assertEquals(Seq(1234L), a.batchItems.get.batch.users.get.map(_.timestamp))
    assertEquals(2, copy.batchItems.get.batch.users.get.size)
  }

  @Test def aFailedSendIsOnlyLogged(): Unit = {
    // The send to this address is expected to fail; the returned future still completes with unit
    // rather than failing.
    val batch = TestApiWrappers.online("http://127.0.0.1:1").toBatchContainer
    User(UserPK("alice")).enqueToBatch()(batch.Implicits.implicitBatchItemsCont)
    assertEquals((), Await.result(batch.reportToDamAndLogErrorNonBlocking(), 30.seconds))
  }
}
