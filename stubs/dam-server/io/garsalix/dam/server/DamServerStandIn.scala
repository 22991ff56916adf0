// Stand-in for the DAM server (not served here): keeps in memory what the request builders send and answers as it would.
package io.garsalix.dam.server

import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import io.garsalix.dam.model._
import io.garsalix.dam.model.utils.GenUID
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods.{compact, parse, render}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

/**
 * Entities are kept per kind (the single-report path's last segment) under their key's guid;
 * graph vertices, edges and tags under the kinds "vertex", "edges" and "tags".
 */
class DamServerStandIn private (port: Int) {
  import DamServerStandIn._
  private implicit val system: ActorSystem = ActorSystem("dam-server-stand-in")
  import system.dispatcher
  private val log = new ConcurrentLinkedQueue[(String, String, String)]()
  private val store = mutable.Map[String, mutable.LinkedHashMap[String, JValue]]()
  private val binding = Await.result(Http().newServerAt("127.0.0.1", port)
    .bind(r => r.entity.toStrict(10.seconds).map(e => handle(r, e.data.utf8String))), 10.seconds)

  def uri: String = s"http://127.0.0.1:${binding.localAddress.getPort}"
  def requests: Seq[(String, String, String)] = log.asScala.toVector
  def stored(kind: String): Seq[JValue] =
    synchronized(all(kind).values.map(v => if (byPath.contains(kind)) v \ "entity" else v).toVector)
  def stop(): Unit = { Await.ready(binding.unbind(), 10.seconds); Await.ready(system.terminate(), 10.seconds) }
  private[server] def awaitTermination(): Unit = Await.ready(system.whenTerminated, Duration.Inf)

  private def root(t: Throwable): Throwable = Option(t.getCause).fold(t)(root)
  private def all(kind: String) = store.getOrElseUpdate(kind, mutable.LinkedHashMap())
  private def str(j: JValue, f: String) = (j \ f).extract[String]
  private def storedJ(guid: String, ts: Long, e: JValue): JValue = ("guid" -> guid) ~ ("timestamp" -> ts) ~ ("entity" -> e)
  private def edgesOf(u: String, dir: Option[String]) = all("edges").values.toList.filter(e => dir match {
    case Some("out") => str(e, "from") == u
    case Some("in") => str(e, "to") == u
    case _ => str(e, "from") == u || str(e, "to") == u
  })
  private def addV(v: JValue) = all("vertex").put(str(v, "uuid"), v)
  private def addE(e: JValue) = all("edges").put(compact(render(e)), e)
  private def removeE(p: JValue => Boolean) = {
    val gone = all("edges").filter(kv => p(kv._2)).keys.toList
    gone.foreach(all("edges").remove)
    gone.nonEmpty
  }
  private def removeV(p: JValue => Boolean) = {
    val gone = all("vertex").values.filter(p).map(str(_, "uuid")).toSet
    gone.foreach(all("vertex").remove)
    removeE(e => gone(str(e, "from")) || gone(str(e, "to")))
    gone.nonEmpty
  }

  private def handle(r: HttpRequest, body: String): HttpResponse = synchronized {
    val m = r.method.value
    val q = r.uri.query()
    val line = (m, r.uri.toRelative.toString, body)
    log.add(line)
    println(s"$m ${line._2} $body")
    def j = parse(body)
    def ok(a: JValue, status: Int = 200) =
      HttpResponse(status, entity = HttpEntity(ContentTypes.`application/json`, compact(render(a))))
    val empty = JObject()
    val notFound = HttpResponse(StatusCodes.NotFound)
    val segs = r.uri.path.toString.split('/').filter(_.nonEmpty).map(URLDecoder.decode(_, "UTF-8")).toList
    Try((m, segs) match {
      case ("POST", List("v1", "dam", "api", "base-entities", "resolve-pk")) =>
        val d = j.extract[EntityDef]
        ok(kinds.flatMap(k => Try(k.pk(parse(d.entityAsJson))).toOption: Option[GenUID[_]]).find(_.entityType == d.entityType).get.guid)
      case ("POST", List("v1", "dam", "api", "base-entities", kind)) if byPath.contains(kind) =>
        val g = byPath(kind).pk(j).guid
        val s = storedJ(g, System.currentTimeMillis, j)
        all(kind).put(g, s)
        ok(s)
      case ("GET", List("v1", "dam", "api", "base-entities", "process-runs")) =>
        ok(q.filter(_._1 == "guid").flatMap(p => all("process-runs").get(p._2)).toList)
      case ("POST", List("v1", "dam", "api", "base-entities-batch")) =>
        val b = j
        val res = for (k <- kinds; JArray(items) <- Seq(b \ k.batch); item <- items) yield Try {
          val e = item \ "entity"
          val g = k.pk(e).guid
          all(k.path).put(g, storedJ(g, (item \ "timestamp").extract[Long], e))
        }.failed.toOption.map(t => ("errorMessage" -> root(t).getMessage) ~ ("entityType" -> k.path) ~
          ("entityJson" -> compact(render(item \ "entity"))))
        val errors = res.flatten
        ok(("errors" -> errors) ~ ("numErrors" -> errors.size) ~ ("numIngested" -> (res.size - errors.size)))
      case ("GET", List("v1", "adalog", "ping")) => ok(empty)
      case ("POST", List("v1", "auth", "token")) => ok("xAuthToken" -> UUID.randomUUID.toString)
      case ("GET", List("v1", "auth-ui", "token" | "token-index")) => ok(empty)
      case ("POST", List("v1", "tags")) => all("tags").put(str(j, "name"), j); ok(empty, 201)
      case ("GET", List("v1", "tags")) =>
        ok("tags" -> all("tags").collect { case (n, t) if q.get("like").forall(n.contains) => t }.toList)
      case ("PUT" | "DELETE", List("v1", "tag", n)) if all("tags").contains(n) =>
        all("tags").remove(n)
        if (m == "PUT") all("tags").put(str(j, "name"), j)
        ok(empty)
      case ("POST", List("v1", "graph", "vertex")) => addV(j); ok(empty, 201)
      case ("POST", List("v1", "graph", "vertex", u, "edges")) => addE(j merge (("from" -> u): JObject)); ok(empty, 201)
      case ("POST", List("v1", "graph", "vertex", f, "edges", t)) => addE(j merge (("from" -> f) ~ ("to" -> t))); ok(empty, 201)
      case ("GET", List("v1", "graph", "vertex", u)) => all("vertex").get(u).fold(notFound)(ok(_))
      case ("GET", List("v1", "graph", "vertex", u, "edges")) => ok(edgesOf(u, q.get("direction")))
      case ("GET", List("v1", "graph", "vertex", u, "edges", rel)) =>
        ok(edgesOf(u, q.get("direction")).filter(str(_, "relation") == rel))
      case ("GET", List("v1", "graph", "vertex", _, "timeseries")) => ok(empty)
      case ("GET", List("v1", "graph", "vertex", u, "neighborhood")) => all("vertex").get(u).fold(notFound) { v =>
        val es = edgesOf(u, None)
        ok(("nodes" -> (v :: es.flatMap(e => Seq(str(e, "from"), str(e, "to"))).distinct.filter(_ != u)
          .flatMap(all("vertex").get))) ~ ("edges" -> es))
      }
      case ("GET", List("v1", "graph", "dump")) => ok(("nodes" -> all("vertex").values.toList) ~ ("edges" -> all("edges").values.toList))
      case ("DELETE", List("v1", "graph", "vertex", u)) => ok(removeV(str(_, "uuid") == u))
      case ("DELETE", List("v1", "graph", "vertex", f, "edges", t)) => ok(removeE(e => str(e, "from") == f && str(e, "to") == t))
      case ("POST", List("v1", "graph")) =>
        (j \ "nodes").children.foreach(addV)
        (j \ "edges").children.foreach(addE)
        ok(empty)
      case ("DELETE", List("v1", "graph")) =>
        def set(n: String) = q.filter(_._1 == n).map(_._2).toSet
        val (only, keep) = (set("only"), set("keep"))
        removeV(v => (only.isEmpty || only(str(v, "type"))) && !keep(str(v, "type")))
        ok(true)
      case ("GET", List("v1", "graph", "ping")) => ok("pong")
      case ("POST", List("v1", "graph", "purge_metadata")) => ok("purged")
      case ("GET", List("v1", "graph", "upload-raw-event" | "load-raw-events" | "dump-raw-events")) => ok(empty)
      case ("POST", List("v1", "graph", "load-raw-events")) => ok(empty)
      case _ => notFound
    }).recover { case t => HttpResponse(StatusCodes.BadRequest, entity = root(t).toString) }.get
  }
}

object DamServerStandIn {
  private implicit val formats: Formats = DefaultFormats
  /** batch: the BatchEntityReport field carrying this kind (model monitors travel alone). */
  private case class Kind(path: String, batch: String, pk: JValue => GenUID[_])
  private def k[E: Manifest](path: String, batch: String)(pk: E => GenUID[_]) = Kind(path, batch, j => pk(j.extract[E]))
  private val kinds = Seq(
    k[CodeBase]("code-base", "codeBases")(_.pk), k[CodeVersion]("codeVersion", "codeVersions")(_.pk),
    k[DataSource]("datasources", "dataSources")(_.pk), k[DataStats]("dataStats", "dataStats")(_.pk),
    k[LineageRun]("lineage-run", "lineageRuns")(_.pk), k[Model]("model", "models")(_.pk),
    k[ModelMetrics]("modelMetrics", "modelMetrics")(_.pk), k[ModelMonitor]("modelMonitor", "")(_.pk),
    k[ModelTraining]("modelTraining", "modelTrainings")(_.pk), k[PhysicalLocation]("physical-location", "physicalLocations")(_.pk),
    k[Process]("process", "processes")(_.pk), k[ProcessLineage]("process-lineage", "processLineages")(_.pk),
    k[ProcessRun]("process-runs", "processRuns")(_.pk), k[ProcessRunStats]("process-run-stats", "processRunStats")(_.pk),
    k[Project]("project", "projects")(_.pk), k[Schema]("schema", "schemas")(_.pk),
    k[SchemaFieldTag]("schema-field-tag", "schemaFieldTags")(_.pk), k[User]("user", "users")(_.pk))
  private val byPath = kinds.map(k => k.path -> k).toMap

  def start(port: Int = 0): DamServerStandIn = new DamServerStandIn(port)

  def main(args: Array[String]): Unit = {
    val s = start(args.headOption.fold(8080)(_.toInt))
    println(s"DAM server stand-in listening on ${s.uri}")
    s.awaitTermination()
  }
}
