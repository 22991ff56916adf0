/*
 * Builds one user record with a fixed name, fetches its report through the entities API and prints
 * the report and its reference. The first program argument chooses an offline or a default
 * invoker. The finally block then stops the actor system by reflection, whether or not the fetch
 * worked.
 */
import io.garsalix.dam.ManageGarsalixDAMEntitiesApi
import io.garsalix.dam.model.ModelHelpers.UserHelper
import io.garsalix.dam.model.CacheKeysImplicits._
import io.garsalix.dam.model._
import io.swagger.client.core.{ApiInvoker, OfflineApiInvoker}

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

object Run {

  implicit val actorSystem = akka.actor.ActorSystem()

  val u = User(
    pk = UserPK(
      name = "sam création"
    )
  )

  def main(args: Array[String]): Unit = {
    try {
      // Only an exact first argument of offline selects OfflineApiInvoker on standard output; no
      // arguments or any other value use the default invoker.
      implicit val apiInvoker: ApiInvoker = if (args.headOption == Some("offline")) {
        OfflineApiInvoker(System.out)
      } else {
        ApiInvoker()
      }
      implicit val api = new ManageGarsalixDAMEntitiesApi()
      // Waits at most ten seconds; a timeout or a failed future throws here, skipping both prints.
      val r = Await.result(u.report, 10.seconds)
      println(r)
      println(r.toRef)
    } finally {
      val methods = actorSystem.getClass.getDeclaredMethods
      methods
        // look up a terminate method, falling back to shutdown
        .find(_.getName == "terminate")
        .orElse(methods.find(_.getName == "shutdown")) match {
        // Looks for terminate first, then shutdown, so either method name on the actor system
        // class is accepted.
        case Some(m) => m.invoke(actorSystem)
        case None =>
          println("Damn... can't terminate akka system")
      }
    }
  }

}
