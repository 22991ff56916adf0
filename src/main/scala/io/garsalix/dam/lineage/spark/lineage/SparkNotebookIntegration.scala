package io.garsalix.dam.lineage.spark.lineage

import java.io.File
import java.nio.file.Paths

import io.garsalix.dam.lineage.spark.lineage.ConfKeys.Organization
import io.garsalix.dam.lineage.spark.lineage.Implicits.SparkSessionDAMWrapper
import io.garsalix.dam.model.ModelHelpers.{CodeBaseHelper, CodeVersionHelper, UserHelper, codeBaseRefHelper}
import io.garsalix.dam.model._
import io.garsalix.third.integration.TimeUtils
import org.apache.commons.configuration.Configuration
import org.apache.spark.sql.SparkSession
import org.slf4s.Logging

import scala.sys.process.Process

class SparkNotebookTrackerEnvironnementProvider(
                                                 val configuration: Configuration
                                               , apiWrapper : BatchDamEntitiesApiWrapper
                                               ) extends EnvironnementProvider with Logging {
  import apiWrapper.Implicits._

  /**
   * Both lookups run at construction. A missing system property throws NoSuchElementException, and
   * a value other than "true" or "false" makes toBoolean throw.
   */
  val isVersioningSupported: Boolean = sys.props("notebook.git.enabled").toBoolean
  val notebooksDir: String = Paths.get(sys.props("notebooks.dir")).toAbsolutePath.normalize().toString
  val cwd = new File(notebooksDir)

  private val userName: String = sys.props("notebook.user")
  private val user = Some(User(UserPK(userName)).enqueToBatch())
  override val getUser: Option[User] = user

  private val currentNB: String = configuration.getString("dam.spark-notebook.notebook.name")

  /**
   * With git enabled, the location is the push URL of remote "origin". !! throws if git exits
   * non-zero, for example when no "origin" remote exists.
   */
  private val repo: CodeBase = CodeBase(
    CodeBasePK(
      location = if(isVersioningSupported)
        Process(Seq("git", "remote", "get-url", "--push", "origin"), cwd).!!.replaceAll("\"", "").trim()
      else
        notebooksDir
    )
  ).enqueToBatch()

  override val getCodeVersion: Option[CodeVersion] = {

    val nbVersion: String =
      if(isVersioningSupported) {
        // No shell is involved, so the quotes in --pretty reach git literally and show up in the
        // output. The replaceAll strips them, leaving the form "email>hash@date" of the last
        // commit touching the notebook.
        Process(Seq(
          "git",
          "log",
          "--pretty=\"%ce>%H@%ci\"",
          "-n 1",
          cwd.toPath.resolve(currentNB).toAbsolutePath.normalize().toString
        ), cwd)
          .!!.replaceAll("\"", "").trim()
      }
      else {
        // Without git, the version is the time the provider is built (once per write).
        TimeUtils.getCurrentTimestamp().toString
      }

    val version =  s"${currentNB}:$nbVersion"

    val maintainers: List[UserRef] = {
      // This list is always empty, so the "unknown" fallback below is always taken.
      val l: List[UserRef] = List.empty[User].map(_.enqueToBatch().toRef) // this is to ensure proper type ;)
      if (Nil != l)
        l // Should be this !!
      else {
        // Current JSON (Jackson) lib fails to serialize the Nil !!! :(
        log.warn(s"Maintainers cannot be null NOR **empty** -> specify at least one maintainer, only even `unknown`")
        log.debug(s" >> Due to current API which doesn't deal with this (Jackson) ====> HACK !!!")
        User(UserPK("unknown")).enqueToBatch().toRef :: Nil
      }
    }
    Some(CodeVersion(
      CodeVersionPK(
        version = version
        , codebaseRef = repo
      ),
      maintainersRefs = maintainers
    ).enqueToBatch())
  }

  override def getRuntimeEnvironment: Option[String] =
    /** .. whatever we can interpret as such..
      * ultimately, able to come from conf directly
      * **/
    Some(configuration.getString("dam.spark-notebook.runtime.environment"))

  /**
   * A val, so projects are resolved once when the provider is built.
   */
  override val getProjects: Option[List[ProjectRef]] = getProjectsFromConfig(apiWrapper)

  /** We don't want to "force" any particular project-subproject from within code -> if at all from config only…
    * as such we won't use relations: Process > Project
    **/
  def explicitProcessName: Option[String] = None

}

object SparkNotebookImplicits {

  implicit class SparkSessionDAMSparkNotebookWrapper(sparkSession: SparkSession) {

    def trackNotebook(
                       damIngestionUrl: Option[String] = None
                       , damIngestionAuthToken: Option[String] = None
                     )
                     (
                       notebookName : String
                       , runtimeEnvironment: Option[String] = None
                       , organization: Option[String] = None
                       , projects: Seq[String] = Seq()
                     ): SparkSession = {

      // A missing runtimeEnvironment is stored as "", so the key read by getRuntimeEnvironment is
      // always set.
      val newProperties = List[(String, Any)](
        // do we allow to Override env type @ runtime e.g ETLProcessWatcher vs NotebookWatcher ?!
        ConfKeys.EnvironnementProviderClassName -> "io.garsalix.dam.lineage.spark.lineage.SparkNotebookTrackerEnvironnementProvider",
        // likely those 2 are null as we should get them back from "getProjectsFromConfig -> lookup API by name"
        Organization -> organization,
        ConfKeys.Projects -> projects.toArray,
        // Although this conf can / should be fetched inside EnvProvider -> stick to lazy val conf pattern to init **once**
        "dam.spark-notebook.notebook.name" -> notebookName,
        "dam.spark-notebook.runtime.environment" -> runtimeEnvironment.getOrElse("")
      )

      sparkSession.track(damIngestionUrl, damIngestionAuthToken, newProperties)
    }
  }

}
