/*
 * Drives ManageGarsalixDAMEntitiesApi against a server from DamServerStandIn, and through an
 * offline invoker. It checks that each entity kind is stored once under its guid, that the cache
 * strategies decide which entities get cached, and how batches count entities with and without
 * compaction. It also covers lookups by guid, refused refs, manual lineage runs, and offline
 * requests written to a stream. Each test starts its own server and ActorSystem, and the
 * @AfterEach method stops both.
 */
package io.garsalix.dam

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicReference

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import io.garsalix.dam.model._
import io.garsalix.dam.model.CacheKeysImplicits._
import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.dam.model.utils.GenUID
import io.garsalix.dam.server.DamServerStandIn
import io.swagger.client.core.{ApiInvoker, OfflineApiInvoker}
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/** The entity API against the DAM stand-in, and offline. */
class DamEntitiesApiTest {
  import DamEntitiesApiTest._
  /**
   * JUnit creates a new instance for each test method, so every test gets a fresh server with
   * empty storage.
   */
  val s = DamServerStandIn.start()
  implicit val system: ActorSystem = ActorSystem()
  /**
   * Only dam.uri is overridden with the server's address; every other setting falls back to the
   * loaded config.
   */
  implicit val invoker: ApiInvoker = ApiInvoker.createDefaultInvokerWithForcedHeaders(Nil,
    ConfigFactory.parseString(s"""dam.uri="${s.uri}"""").withFallback(ConfigFactory.load()))(system)
  implicit val api: ManageGarsalixDAMEntitiesApi = new ManageGarsalixDAMEntitiesApi()
  def await[T](f: Future[T]): T = Await.result(f, 10.seconds)
  /**
   * The guid comes from the first field of the entity that is a GenUID, its primary key. The .get
   * throws if the entity has no such field.
   */
  def guidOf(e: Product) = e.productIterator.collectFirst { case g: GenUID[_] => g.guid }.get

  @AfterEach def stop(): Unit = { s.stop(); system.terminate() }

  @Test def reportsEachKindAndCachesPerStrategy(): Unit = {
    // The structural type accepts any stored result with guid and entity members. The kind is the
    // server's storage name, and exactly one entry of that kind must exist after the report.
    def check[S <: { def guid: String; def entity: Any }](kind: String, e: Product, f: Future[S]): Unit = {
      val stored = await(f)
      assertEquals((guidOf(e), e), (stored.guid, stored.entity), kind)
      assertEquals(1, s.stored(kind).size, kind)
    }
    check("code-base", base, api.reportCodeBase(base)); check("codeVersion", version, api.reportCodeVersion(version))
    check("datasources", ds, api.reportDataSource(ds)); check("dataStats", stats, api.reportDataStats(stats))
    check("lineage-run", lrun, api.reportLineageRun(lrun)); check("model", model, api.reportModel(model))
    check("modelMetrics", metrics, api.reportModelMetrics(metrics)); check("modelMonitor", monitor, api.reportModelMonitor(monitor))
    check("modelTraining", training, api.reportModelTraining(training)); check("physical-location", loc, api.reportPhysicalLocation(loc))
    check("process", process, api.reportProcess(process)); check("process-lineage", lineage, api.reportProcessLineage(lineage))
    check("process-runs", run, api.reportProcessRun(run)); check("process-run-stats", runStats, api.reportProcessRunStats(runStats))
    check("project", project, api.reportProject(project)); check("schema", schema, api.reportSchema(schema))
    check("schema-field-tag", tag, api.reportSchemaFieldTag(tag)); check("user", user, api.reportUser(user))

    // An entity counts as cached if any value in the cache snapshot contains it.
    def cached(e: Any) = CACHE.snapshot.values.exists(_.contains(e))
    val strategies = Seq(Cache.Disabled, Cache.ExcludeStats, Cache.Custom(Seq(classOf[DataStats])), Cache.All)
    // The expected pairs are (user cached, stats cached). Disabled caches neither, ExcludeStats
    // only the user, Custom with DataStats only the stats, and All both.
    assertEquals(Seq(false -> false, true -> false, false -> true, true -> true), strategies.map { st =>
      // cacheStrategy is shared global state. Its last value, All, is still in force for the
      // report below.
      cacheStrategy = st
      // Keys built from the strategy's name keep each pair distinct, so an entry cached under an
      // earlier strategy cannot make a later check pass.
      val (u, d) = (User(UserPK(st.toString)), stats.copy(pk = DataStatsPK(SchemaRef(Some(st.toString), None), lrun.toRef)))
      u.cache; d.cache
      cached(u) -> cached(d)
    })
    // a report caches the server's answer when it arrives, under the strategy of that moment
    val reported = User(UserPK("reported"))
    assertEquals(reported, reported.reportAwait(10.seconds))
    // Polls up to 50 times, 20 ms apart. The answer is cached when it arrives, which can be after
    // reportAwait returns.
    assertTrue((1 to 50).exists(_ => cached(reported) || { Thread.sleep(20); false }))
  }

  @Test def batchCountsEnqueuedEntitiesWithAndWithoutCompaction(): Unit = {
    // The queue is the implicit target of enqueToBatch and reportEnquedEntities. A fixed timestamp
    // of 1 keeps both batches alike.
    implicit val queue = new AtomicReference(BatchHelpers.newBatch(timestampStrategy = () => 1L))
    user.enqueToBatch(); process.enqueToBatch(); run.enqueToBatch()
    // The user is added in both batches, yet 5 entities are expected below rather than 6, so the
    // repeated user counts once.
    queue.set(queue.get.combinedWith(BatchHelpers.newBatch(timestampStrategy = () => 1L).addUser(user).addDataSource(ds).addSchema(schema)))
    // This copy is never set back into the queue, so the model does not reach the report and the
    // count stays at 5.
    queue.get.copy().addModel(model)
    assertEquals(BatchEntityReportResult(Nil, 0, 5), await(reportEnquedEntities()))
    // Without compaction the request body carries references by primary key ("byPK").
    assertTrue(s.requests.last._3.contains("byPK"))

    val compacting = new ManageGarsalixDAMEntitiesApi(enableCompaction = true)
    // The implicit parameters are passed explicitly to use the compacting API. The same queue
    // again yields 5 entities, now sent with references in compact form.
    assertEquals(5, await(reportEnquedEntities()(compacting, system, global, queue)).numIngested)
    assertFalse(s.requests.last._3.contains("byPK"))
    // Each entity was reported twice, but the server holds one of each.
    assertEquals(Seq(1, 1, 1), Seq("user", "process-runs", "schema").map(s.stored(_).size))
  }

  @Test def lookupsAndRefusedRef(): Unit = {
    val run2 = ProcessRun(ProcessRunPK(process.toRef, "run2"), None, None, None, None)
    await(api.reportProcessRun(run)); await(api.reportProcessRun(run2))
    // The unknown guid "none" is skipped, and the runs come back in the order their guids were
    // requested.
    assertEquals(Seq(run2, run), await(api.getProcessRuns(Seq(run2.pk.guid, "none", run.pk.guid))).map(_.entity))
    // The guids go into the query string as repeated guid keys, one per value.
    assertTrue(s.requests.last._2.endsWith(s"?guid=${run2.pk.guid}&guid=none&guid=${run.pk.guid}"))
    assertEquals(ActionAnyContent(), await(api.ping()))
    assertEquals(user.pk.guid, await(api.resolvePK(EntityDef("USER", Serialization.write(user)(DefaultFormats)))))
    // A UserRef with neither guid nor key is refused when it is built.
    assertThrows(classOf[IllegalArgumentException], () => UserRef(None, None))
  }

  @Test def manualLineageRunReported(): Unit = {
    // A minimal catalog entry: a csv file at the shared physical location.
    case class Entry(location: String, fields: Seq[FieldDef]) extends DataCatalogEntry {
      val format = Some("csv")
      val physicalLocationRef = loc.toRef
    }
    // The input has columns a and b; the output has a and c.
    val (in, out) = (Entry("file:/in", Seq(field("a"), field("b"))), Entry("file:/out", Seq(field("a"), field("c"))))
    def deps(m: ProcessCatatalogEntry) = {
      // Builds the batch for one lineage run of the process, tied to run at timestamp 7, then
      // returns the column dependencies of the first data flow, sorted so the order does not
      // matter.
      val b = await(LineageDef(process, m.toString, Seq(in), Seq(out), Seq(m)).runIn(run.toRef, at = 7L))
      assertEquals(BatchEntityReportResult(Nil, 0, 6), await(api.reportEntityBatch(b)))
      assertEquals(Seq((run.toRef, 7L)), b.lineageRuns.get.map(r => (r.entity.pk.processRunRef, r.entity.pk.timestamp)))
      b.processLineages.get.head.entity.pk.dataFlow.head.columnDataDependencies.get.mapValues(_.sorted)
    }
    // The direct mapping links only same-named columns: output a gets input a, and output c has no
    // match.
    assertEquals(Map("a" -> Seq("a")), deps(DirectProcessCatatalogEntry))
    // The full mapping makes every output column depend on every input column.
    assertEquals(Map("a" -> Seq("a", "b"), "c" -> Seq("a", "b")), deps(FullProcessCatatalogEntry))
    // An empty partial function yields no column dependencies.
    assertEquals(Map(), deps(ProcessCatatalogEntry(PartialFunction.empty)))
  }

  @Test def offlineInvokerWritesRequestsAndAccepts(): Unit = {
    val out = new ByteArrayOutputStream()
    // The offline invoker writes each request to the stream, one line per request, and still
    // answers as if the request was accepted.
    val offline = new ManageGarsalixDAMEntitiesApi()(global, system, OfflineApiInvoker(out))
    val stored = await(offline.reportUser(user))
    assertEquals((user.pk.guid, user), (stored.guid, stored.entity))
    assertEquals(3, await(offline.reportEntityBatch(BatchHelpers.newBatch().addUser(user).addProcess(process).addModel(model).batch)).numIngested)
    val lines = out.toString("UTF-8").split("\n")
    assertEquals(2, lines.length)
    // The URI comes from the loaded config, not from the server, and nothing reaches the server
    // (checked below).
    assertTrue(lines(0).startsWith("POST http://localhost:8080/v1/dam/api/base-entities/user {\"pk\":{\"name\":\"sam\"}}"), lines(0))
    assertEquals(Nil, s.requests)
  }
}

/**
 * Shared fixtures, linked by toRef. For example, run refers to process, user, version and project,
 * and stats to schema and lrun.
 */
object DamEntitiesApiTest {
  def field(n: String) = FieldDef(n, "int", nullable = true)
  val loc = PhysicalLocation("here", 1.5, 2.5, PhysicalLocationPK("Paris", "France"))
  val ds = DataSource("in", Some("csv"), None, DataSourcePK("file:/in", loc.toRef))
  val schema = Schema("in", SchemaPK(ds.toRef, Seq(field("a"))))
  val user = User(UserPK("sam"))
  val base = CodeBase(CodeBasePK("git://repo"))
  val version = CodeVersion(CodeVersionPK("1", base.toRef), Seq(user.toRef))
  val project = Project(ProjectPK("p"))
  val process = Process(ProcessPK("proc"))
  val run = ProcessRun(ProcessRunPK(process.toRef, "run1"), Some(user.toRef), Some(version.toRef), Some("env"), Some(Seq(project.toRef)))
  val lineage = ProcessLineage("l", None, ProcessLineagePK(process.toRef,
    Seq(SchemaLineageDependencyDef(schema.toRef, schema.toRef, Some(Map("a" -> Seq("a"))), None))))
  val lrun = LineageRun(LineageRunPK(run.toRef, lineage.toRef, 1L))
  val stats = DataStats(DataStatsPK(schema.toRef, lrun.toRef), Map("n" -> 1.0), None)
  val runStats = ProcessRunStats(ProcessRunStatsPK(run.toRef, 1L), "{}")
  val model = Model(ModelPK("m"))
  val training = ModelTraining(ModelTrainingPK(model.toRef, lineage.toRef))
  val metrics = ModelMetrics(ModelMetricsPK(training.toRef, lrun.toRef, schema.toRef), Map("rmse" -> 0.5), None, None)
  val monitor = ModelMonitor(ModelMonitorPK(schema.toRef, 1L), "{}")
  val tag = SchemaFieldTag(SchemaFieldTagPK(schema.toRef, "a", "pii"))
}
