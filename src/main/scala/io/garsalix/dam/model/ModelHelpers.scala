/*
 * Keeps an in-process multimap cache of metadata entities and adds report, cache and batch helpers
 * to each model type through implicit classes. A helper's report sends its entity through the
 * matching ManageGarsalixDAMEntitiesApi call, unwraps the stored entity from the reply and hands
 * it to the current Cache.Strategy. The strategy puts the entity under every key that its
 * CacheKeys instance yields. It lives in a volatile field and decides by the entity's runtime
 * class whether anything is stored; the default, Disabled, stores nothing. enqueToBatch instead
 * adds the entity to a shared AtomicReference of BatchEntityReportProxy, and reportEnquedEntities
 * later sends what was collected as one batch.
 */
package io.garsalix.dam.model

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import akka.actor.ActorSystem
import com.google.common.collect._
import io.garsalix.dam.ManageGarsalixDAMEntitiesApi
import io.garsalix.dam.utils.AtomicRefUtils._

import scala.collection.JavaConverters._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.Duration
import scala.language.implicitConversions
import scala.language.reflectiveCalls

/**
 * A multi-valued cache: one key may map to several values, and one value may sit under several
 * keys, which is how an entity becomes findable by its pk and by secondary keys such as a name.
 */
trait Cache[K,V] {
  def get(k: K): List[V]
  def find(f: K => Boolean): List[V]
  def put(k: K, v:V)
  def remove(k: K, v: V): Boolean
  def snapshot: Map[K, List[V]]
}

class ConcurrentMapCache[K, V] extends Cache[K, V] {
  /**
   * HashMultimap keeps a set of values per key, so putting the same key-value pair twice stores it
   * once, with equals and hashCode deciding duplicates. The synchronized wrapper locks on itself
   * only per single call, which is why the multi-step reads below also synchronize on internal.
   */
  private val internal: Multimap[K, V] = Multimaps.synchronizedMultimap(HashMultimap.create[K, V]())

  /**
   * Copies the values into a Scala list while holding the lock, so the caller gets a detached
   * list; an unknown key yields an empty list, never null.
   */
  override def get(k: K): List[V] = internal.synchronized{ internal.get(k).asScala.toList }
  /**
   * Tests the predicate on every key and gathers the values of the matching keys. Keys are Any, so
   * f must accept pks, names, locations and GUIDs alike. A value under two matching keys, for
   * example a Project under both its pk and its name, appears twice in the result.
   */
  override def find(f: K => Boolean): List[V] = internal.synchronized{
    internal.keySet().asScala
      .toList.filter(f).flatMap(internal.get(_).asScala.toList)
  }
  override def put(k: K, v: V): Unit = internal.put(k, v)
  /**
   * Returns true only if that exact key-value pair was present.
   */
  override def remove(k: K, v: V) = internal.remove(k, v)
  /**
   * The first toMap still holds live Guava collections as values; mapValues plus the second toMap
   * turn them into Scala lists so the result stops tracking later puts and removes. Both run under
   * the multimap's own lock, as find does.
   */
  override def snapshot: collection.immutable.Map[K, List[V]] = internal.synchronized{
    internal.asMap().asScala.toMap.mapValues(_.asScala.toList).toMap }
}

object Cache {
  /**
   * Decides per entity class whether cache stores anything; all strategies share one uncache,
   * which removes unconditionally.
   */
  sealed trait Strategy {
    def inclusive = true
    def models: Seq[Class[_]] = Seq()
    /**
     * Example: under ExcludeStats a Project gives inModels false with inclusive false, so it is
     * put under each key, while a DataStats gives inModels true and is skipped. Under Disabled the
     * list is empty and inclusive is true, so nothing is stored. The entity is returned unchanged
     * either way.
     */
    def cache[T](e:T, keys: List[Any])(implicit cache: Cache[Any,Any]): T = {
      // Compares the exact runtime class by equality, so a subclass of a listed model does not
      // count as listed.
      val inModels = models.contains(e.getClass)
      // inclusive strategies cache only the listed models, exclusive ones cache all but the listed models
      if ((inclusive && inModels) || (!inclusive && !inModels)){
        keys.map(k => cache.put(k,e))
      }
      e
    }
    /**
     * Removes regardless of strategy, so the keys must be computed the same way as when the entity
     * was cached, or the old entries stay behind.
     */
    def uncache[T](e:T, keys: List[Any])(implicit cache: Cache[Any,Any]): T = {
      keys.map(cache.remove(_,e))
      e
    }
  }
  /**
   * Inclusive with an empty model list, so it caches nothing; it is the default strategy.
   */
  case object Disabled extends Strategy
  case object ExcludeStats extends Strategy {
    override val inclusive = false
    override def models = Seq(classOf[ProcessRunStats], classOf[DataStats], classOf[ModelMetrics])
  }
  /**
   * Caches only entities whose runtime class is in models.
   */
  case class Custom(override val models: Seq[Class[_]]) extends Strategy
  /**
   * Exclusive with an empty list, so every entity is cached.
   */
  case object All extends Strategy {
    override val inclusive = false
  }
}

/**
 * A type class giving the keys under which an entity is put into and removed from the cache; the
 * helpers' report, cache and uncache resolve it implicitly.
 */
trait CacheKeys[K,E] {
  def apply(e: E): List[K]
}

object CacheKeysImplicits {
  implicit object ProjectCacheKeys extends CacheKeys[Any, Project] {
    /**
     * All key instances share one Any-typed key space, so a Project and a User with equal names
     * sit under the same name key, and get on that name returns both.
     */
    def apply(e: Project): List[Any] = List(e.pk, e.pk.name)
  }
  implicit object DataSourceCacheKeys extends CacheKeys[Any, DataSource] {
    def apply(e: DataSource): List[Any] = List(e.pk, e.pk.location)
  }
  implicit object SchemaCacheKeys extends CacheKeys[Any, Schema] {
    /**
     * The second key is the data source's location when the reference is by PK, else its GUID; if
     * neither is set, Option.get throws NoSuchElementException and the schema can be neither
     * cached nor uncached.
     */
    def apply(e: Schema): List[Any] = List(e.pk
      , e.pk.dataSourceRef.byPK.map(_.location).orElse(e.pk.dataSourceRef.byGUID).get
    )
  }
  implicit object UserCacheKeys extends CacheKeys[Any, User] {
    def apply(e: User): List[Any] = List(e.pk, e.pk.name)
  }
  implicit object CodeVersionCacheKeys extends CacheKeys[Any, CodeVersion] {
    def apply(e: CodeVersion): List[Any] = List(e.pk)
  }
  implicit object CodeBaseCacheKeys extends CacheKeys[Any, CodeBase] {
    def apply(e: CodeBase): List[Any] = List(e.pk)
  }
  implicit object ProcessCacheKeys extends CacheKeys[Any, Process] {
    def apply(e: Process): List[Any] = List(e.pk, e.pk.qualifiedName)
  }
  implicit object ProcessLineageCacheKeys extends CacheKeys[Any, ProcessLineage] {
    def apply(e: ProcessLineage): List[Any] =
      // Beyond pk, adds one key per distinct output schema reference in dataFlow: that schema's
      // data source location, or the data source GUID. A schema referenced only by GUID, or whose
      // data source reference has neither, adds no key. Two schemas on one data source yield the
      // same location twice, which the set-valued multimap stores once.
      List(e.pk) ::: e.pk.dataFlow.map(_.toSchemaRef).distinct.map(outputSchemaRef => {
        outputSchemaRef.byPK.flatMap(outputSchemaPK => {
          outputSchemaPK.dataSourceRef.byPK.map(_.location).orElse(outputSchemaPK.dataSourceRef.byGUID)
        })
      }).collect{ case Some(x) => x}.toList
  }
  implicit object LineageRunCacheKeys extends CacheKeys[Any, LineageRun] {
    def apply(e: LineageRun): List[Any] = List(e.pk)
  }
  implicit object ProcessRunCacheKeys extends CacheKeys[Any, ProcessRun] {
    def apply(e: ProcessRun): List[Any] = List(e.pk, e.pk.qualifiedName)
  }
  implicit object PhysicalLocationCacheKeys extends CacheKeys[Any, PhysicalLocation] {
    /**
     * City and country are keys too, so get on a country returns every cached location in it.
     */
    def apply(e: PhysicalLocation): List[Any] = List(e.pk, e.pk.city, e.pk.country)
  }
  implicit object DataStatsCacheKeys extends CacheKeys[Any, DataStats] {
    def apply(e: DataStats): List[Any] = List(e.pk)
  }
  implicit object ModelCacheKeys extends CacheKeys[Any, Model] {
    def apply(e: Model): List[Any] = List(e.pk, e.pk.name)
  }
  implicit object ModelTrainingCacheKeys extends CacheKeys[Any, ModelTraining] {
    /**
     * Like Schema, the second key is the model name or the model GUID, and Option.get throws if
     * the model reference has neither.
     */
    def apply(e: ModelTraining): List[Any] = List(e.pk, e.pk.modelRef.byPK.map(_.name).orElse(e.pk.modelRef.byGUID).get)
  }
  implicit object ModelMetricsCacheKeys extends CacheKeys[Any, ModelMetrics] {
    def apply(e: ModelMetrics): List[Any] = List(e.pk)
  }
}

object ModelHelpers {
  /**
   * The single process-wide cache; it is implicit so Strategy.cache and uncache pick it up inside
   * the helpers.
   */
  implicit val CACHE = new ConcurrentMapCache[Any,Any]()
  /**
   * Volatile so a strategy set on one thread is seen by report callbacks on others. It is read at
   * each cache call, so changing it affects only later calls and evicts nothing already stored.
   */
  @volatile var cacheStrategy: Cache.Strategy = Cache.Disabled

  implicit def uuidToString(u: UUID): String = u.toString

  /**
   * Shared by the per-entity implicit classes: x is the wrapped entity, and SE is the API reply
   * type, whose entity member is read through a structural type, hence the reflectiveCalls import.
   */
  private[ModelHelpers] trait Helper[E, SE <: { def entity: E}] {
    def x: E

    /**
     * Each subclass returns the matching api report method as a function; report obtains it anew
     * on each call.
     */
    def reportFunction(api: ManageGarsalixDAMEntitiesApi)
                      (implicit actorSystem: ActorSystem, executionContext: ExecutionContext): E => Future[SE]

    /**
     * The future yields the entity as the API stored it, and that stored copy, not x, is cached
     * under keys computed from it. Caching runs as a separate foreach callback, so a failure
     * caches nothing, and code reacting to the returned future may run before the cache entry
     * exists.
     */
    def report(implicit api: ManageGarsalixDAMEntitiesApi, ck:CacheKeys[Any, E],
               actorSystem: ActorSystem, executionContext: ExecutionContext): Future[E] = {
      val r = reportFunction(api)
      val e = r(x).map(_.entity)
      e.foreach{stored =>
        cacheStrategy.cache(stored, ck(stored))
      }
      e
    }

    /**
     * Blocks up to timeout, which is unbounded by default; Await.result rethrows a failed report
     * or a TimeoutException.
     */
    def reportAwait(timeout: Duration = Duration.Inf)(implicit api: ManageGarsalixDAMEntitiesApi, ck:CacheKeys[Any, E],
                                                      actorSystem: ActorSystem, executionContext: ExecutionContext): E = {
      Await.result[E](report, timeout)
      // Returns the local x rather than the stored entity, so the caller does not get the API's
      // version.
      x
    }

    /**
     * Each subclass adds x to the proxy through withEnqued with its own add method; nothing is
     * sent until reportEnquedEntities runs.
     */
    def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]): E

    /**
     * Caches x without contacting the API, under the same strategy check as report.
     */
    def cache(implicit ck:CacheKeys[Any,E]): E = {
      cacheStrategy.cache[E](x, ck(x))
    }

    def uncache(implicit ck:CacheKeys[Any,E]): E = {
      cacheStrategy.uncache[E](x, ck(x))
    }

    /**
     * Replaces the proxy in the shared reference with updateFn's result through atomicallyUpdate,
     * then returns x so calls can chain.
     */
    def withEnqued(updateFn: BatchEntityReportProxy => BatchEntityReportProxy)
                   (implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]): E = {
      enquedEntitiesRef.atomicallyUpdate(updateFn)
      x
    }

  }

  /**
   * toRef builds a reference by primary key only, with no GUID; the implicit ref conversions at
   * the end of this object go through it.
   */
  implicit class ProjectHelper(val x: Project) extends Helper[Project, StoredProject] {
    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (Project) => Future[StoredProject] = {
      api.reportProject _
    }

    def toRef = ProjectRef(byPK = Some(x.pk), byGUID = None)

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addProject(x))
  }

  implicit class DataSourceHelper(val x: DataSource) extends Helper[DataSource, StoredDataSource] {
    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (DataSource) => Future[StoredDataSource] = {
      api.reportDataSource _
    }

    def toRef = DataSourceRef(byPK = Some(x.pk), byGUID = None)

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addDataSource(x))
  }

  implicit class SchemaHelper(val x: Schema) extends Helper[Schema, StoredSchema] {
    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (Schema) => Future[StoredSchema] = {
      api.reportSchema _
    }

    def toRef = SchemaRef(byPK = Some(x.pk), byGUID = None)

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addSchema(x))
  }

  implicit class UserHelper(val x: User) extends Helper[User, StoredUser] {
    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (User) => Future[StoredUser] = {
      api.reportUser _
    }

    def toRef = UserRef(byPK = Some(x.pk), byGUID = None)

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addUser(x))
  }

  implicit class CodeVersionHelper(val x: CodeVersion) extends Helper[CodeVersion, StoredCodeVersion] {
    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (CodeVersion) => Future[StoredCodeVersion] = {
      api.reportCodeVersion _
    }

    def toRef = CodeVersionRef(byPK = Some(x.pk), byGUID = None)

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addCodeVersion(x))
  }

  implicit class CodeBaseHelper(val x: CodeBase) extends Helper[CodeBase, StoredCodeBase] {
    def toRef = CodeBaseRef(byPK = Some(x.pk), byGUID = None)

    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (CodeBase) => Future[StoredCodeBase] = {
      api.reportCodeBase _
    }

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addCodeBase(x))
  }

  implicit class ProcessHelper(val x: Process) extends Helper[Process, StoredProcess] {
    def toRef = ProcessRef(byPK = Some(x.pk), byGUID = None)

    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (Process) => Future[StoredProcess] = {
      api.reportProcess _
    }

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addProcess(x))
  }

  /**
   * This class and LineageRunHelper have toRef, but no implicit ref conversion is defined for
   * their entities, so callers must call toRef explicitly.
   */
  implicit class ProcessLineageHelper(val x: ProcessLineage) extends Helper[ProcessLineage, StoredProcessLineage] {
    def toRef = ProcessLineageRef(byPK = Some(x.pk), byGUID = None)

    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (ProcessLineage) => Future[StoredProcessLineage] = {
      api.reportProcessLineage _
    }

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addProcessLineage(x))
  }

  implicit class LineageRunHelper(val x: LineageRun) extends Helper[LineageRun, StoredLineageRun] {
    def toRef = LineageRunRef(byPK = Some(x.pk), byGUID = None)

    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (LineageRun) => Future[StoredLineageRun] = {
      api.reportLineageRun _
    }

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addLineageRun(x))
  }

  implicit class ProcessRunHelper(val x: ProcessRun) extends Helper[ProcessRun, StoredProcessRun] {
    def toRef = ProcessRunRef(byPK = Some(x.pk), byGUID = None)

    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (ProcessRun) => Future[StoredProcessRun] = {
      api.reportProcessRun _
    }

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addProcessRun(x))
  }

  implicit class PhysicalLocationHelper(val x: PhysicalLocation) extends Helper[PhysicalLocation, StoredPhysicalLocation] {
    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (PhysicalLocation) => Future[StoredPhysicalLocation] = {
      api.reportPhysicalLocation _
    }

    def toRef = PhysicalLocationRef(byPK = Some(x.pk), byGUID = None)

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addPhysicalLocation(x))
  }

  /**
   * Has no toRef, so a DataStats cannot be turned into a reference; under ExcludeStats its report
   * still succeeds but nothing is cached.
   */
  implicit class DataStatsHelper(val x: DataStats) extends Helper[DataStats, StoredDataStats] {
    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (DataStats) => Future[StoredDataStats] = {
      api.reportDataStats _
    }

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addDataStats(x))
  }

  implicit class ModelHelper(val x: Model) extends Helper[Model, StoredModel] {
    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (Model) => Future[StoredModel] = {
      api.reportModel _
    }

    def toRef = ModelRef(byPK = Some(x.pk), byGUID = None)

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addModel(x))
  }

  implicit class ModelTrainingHelper(val x: ModelTraining) extends Helper[ModelTraining, StoredModelTraining] {
    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (ModelTraining) => Future[StoredModelTraining] = {
      api.reportModelTraining _
    }

    def toRef = ModelTrainingRef(byPK = Some(x.pk), byGUID = None)

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addModelTraining(x))
  }

  /**
   * Like DataStats, it has no toRef and is skipped by ExcludeStats when cached.
   */
  implicit class ModelMetricsHelper(val x: ModelMetrics) extends Helper[ModelMetrics, StoredModelMetrics] {
    override def reportFunction(api: ManageGarsalixDAMEntitiesApi)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): (ModelMetrics) => Future[StoredModelMetrics] = {
      api.reportModelMetrics _
    }

    override def enqueToBatch()(implicit enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = withEnqued(_.addModelMetrics(x))
  }

  /**
   * Sends a copy of the currently queued proxy, converted by BatchHelpers.fromProxy, in one
   * reportEntityBatch call. The reference is not reset and nothing is cached here, so the entities
   * stay queued and a second call sends them again.
   */
  def reportEnquedEntities()(implicit api: ManageGarsalixDAMEntitiesApi,
                             actorSystem: ActorSystem, executionContext:ExecutionContext,
                             enquedEntitiesRef: AtomicReference[BatchEntityReportProxy]) = {
    api.reportEntityBatch(BatchHelpers.fromProxy(enquedEntitiesRef.get.copy()))
  }

  // Projects
  // direct conversion, without .toRef for convenient API
  implicit def projectRefHelper(x: Project) = ProjectHelper(x).toRef

  // Data Sources
  // direct conversion, without .toRef for convenient API
  implicit def dataSourceRefHelper(x: DataSource) = DataSourceHelper(x).toRef

  // Schemas
  // direct conversion, without .toRef for convenient API
  implicit def schemaRefHelper(x: Schema) = SchemaHelper(x).toRef

  // Users
  // direct conversion, without .toRef for convenient API
  implicit def userRefHelper(x: User) = UserHelper(x).toRef

  // Code versions
  // direct conversion, without .toRef for convenient API
  implicit def codeVersionRefHelper(x: CodeVersion) = CodeVersionHelper(x).toRef

  // Code bases
  // direct conversion, without .toRef for convenient API
  implicit def codeBaseRefHelper(x: CodeBase) = CodeBaseHelper(x).toRef

  // Processes
  // direct conversion, without .toRef for convenient API
  implicit def processRefHelper(x: Process) = ProcessHelper(x).toRef

  // ProcessRun
  // direct conversion, without .toRef for convenient API
  implicit def processRunRefHelper(x: ProcessRun) = ProcessRunHelper(x).toRef

  // PhysicalLocation
  // direct conversion, without .toRef for convenient API
  implicit def physicalLocationRefHelper(x: PhysicalLocation) = PhysicalLocationHelper(x).toRef

  // Model
  // direct conversion, without .toRef for convenient API
  implicit def ModelRefHelper(x: Model) = ModelHelper(x).toRef

  // ModelTraining
  // direct conversion, without .toRef for convenient API
  implicit def ModelTrainingRefHelper(x: ModelTraining) = ModelTrainingHelper(x).toRef

}
