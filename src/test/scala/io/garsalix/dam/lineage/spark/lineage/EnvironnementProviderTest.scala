/*
 * Tests how EnvironnementProvider.create builds an environment from a commons configuration. The
 * default provider reads the user, code repository and version, runtime environment, projects,
 * process name, and the stats and column lineage settings from configuration keys. It enqueues the
 * entities it derives into an offline batch. With no keys the user falls back to the OS user, and
 * a provider class named in the configuration is instantiated instead.
 */
package io.garsalix.dam.lineage.spark.lineage

import akka.actor.ActorSystem
import io.garsalix.dam.model._
import io.garsalix.third.integration.TimeUtils
import io.garsalix.third.integration.model.LineageUtils.ColumnLineageFallbackStrategy
import org.apache.commons.configuration.BaseConfiguration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.concurrent.Await
import scala.concurrent.duration._

class EnvironnementProviderTest {
  private implicit val system: ActorSystem = ActorSystem("env-test")
  /**
   * Offline batch that the providers enqueue their entities into; JUnit creates a new test class
   * instance for each test, so each test gets a fresh one.
   */
  private val batch = TestApiWrappers.offline().toBatchContainer

  @AfterEach def stop(): Unit = Await.ready(system.terminate(), 10.seconds)

  /**
   * Builds a commons configuration from key/value pairs, so each test states only the keys it
   * sets.
   */
  private def conf(kvs: (String, Any)*) = {
    val c = new BaseConfiguration
    kvs.foreach { case (k, v) => c.addProperty(k, v) }
    c
  }

  @Test def theDefaultProviderReportsWhatTheKeysName(): Unit = {
    val env = EnvironnementProvider.create(conf(
      ConfKeys.User -> "ana", ConfKeys.CodeRepo -> "git@host:etl.git", ConfKeys.CodeVersion -> "abc123",
      ConfKeys.RuntimeEnvironment -> "prod", ConfKeys.Projects -> Array("p1", "p2"), ConfKeys.ProcessName -> "etl",
      ConfKeys.AutoDatastats -> "false", ConfKeys.ColumnLineageFallbackStrategy -> "full"), batch)

    val ana = User(UserPK("ana"))
    assertEquals(Some(ana), env.getUser)
    assertEquals(Some(CodeVersion(CodeVersionPK("abc123", CodeBaseRef(None, Some(CodeBasePK("git@host:etl.git")))),
      Seq(UserRef(None, Some(ana.pk))))), env.getCodeVersion)
    assertEquals(Some("prod"), env.getRuntimeEnvironment)
    assertEquals(Some(List("p1", "p2")), env.getProjects().map(_.map(_.byPK.get.name)))
    assertEquals((Some("etl"), None), (env.explicitProcessName, env.explicitProcessRunName))
    assertFalse(env.autoDatastatsEnabled)
    assertTrue(env.inputDatastatsEnabled)
    assertEquals(ColumnLineageFallbackStrategy.Full, env.columnLineageFallbackStrategy)
    val sent = batch.batchItems.get.batch
    // The provider enqueued one user, one code base, one code version and two projects while it
    // was being created.
    assertEquals(Seq(1, 1, 1, 2), Seq(sent.users, sent.codeBases, sent.codeVersions, sent.projects).map(_.get.size))
  }

  @Test def withoutKeysTheUserIsTheOsUser(): Unit = {
    val env = EnvironnementProvider.create(conf(), batch)
    assertEquals(Some(User(UserPK(sys.props("user.name")))), env.getUser)
    assertEquals((None, None), (env.getCodeVersion, env.getProjects()))
    assertEquals(ColumnLineageFallbackStrategy.Disabled, env.columnLineageFallbackStrategy)
  }

  @Test def theConfiguredProviderClassIsUsed(): Unit = {
    // The notebook provider reads these JVM system properties; with git off, its code version
    // falls back to the notebook name and the mocked time, here nb1:42.
    sys.props ++= Seq("notebook.git.enabled" -> "false", "notebooks.dir" -> "/tmp", "notebook.user" -> "nb-user")
    TimeUtils.setMockedTime(42L)
    val env = EnvironnementProvider.create(conf(
      ConfKeys.EnvironnementProviderClassName -> classOf[SparkNotebookTrackerEnvironnementProvider].getName,
      "dam.spark-notebook.notebook.name" -> "nb1"), batch)

    assertEquals(classOf[SparkNotebookTrackerEnvironnementProvider], env.getClass)
    assertEquals(Some("nb1:42"), env.getCodeVersion.map(_.pk.version))
    assertEquals(Some(User(UserPK("nb-user"))), env.getUser)
  }
}
