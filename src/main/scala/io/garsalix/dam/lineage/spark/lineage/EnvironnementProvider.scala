package io.garsalix.dam.lineage.spark.lineage

import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.dam.model._
import io.garsalix.third.integration.model.LineageUtils.ColumnLineageFallbackStrategy
import io.garsalix.third.integration.spline.utils.conf.ApacheConfExtractor
import org.apache.commons.configuration.Configuration

/**
 * What the collector knows of the environment a Spark job runs in: who runs it, which code, where,
 * for which projects, and the collector settings read from the configuration.
 */
trait EnvironnementProvider extends ApacheConfExtractor {

  def getUser: Option[User]

  def getCodeVersion: Option[CodeVersion]

  def getRuntimeEnvironment: Option[String]

  def getProjects(): Option[List[ProjectRef]]

  def explicitProcessName: Option[String]

  def explicitProcessRunName: Option[String] = getOptStrPropOrConf(ConfKeys.ProcessRunName)

  def columnLineageFallbackStrategy: ColumnLineageFallbackStrategy =
    getOptStrPropOrConf(ConfKeys.ColumnLineageFallbackStrategy).map(ColumnLineageFallbackStrategy.withName)
      .getOrElse(ColumnLineageFallbackStrategy.Disabled)

  def autoDatastatsEnabled: Boolean = getOptBooleanPropOrConf(ConfKeys.AutoDatastats).getOrElse(true)

  def inputDatastatsEnabled: Boolean = getOptBooleanPropOrConf(ConfKeys.InputDatastats).getOrElse(true)

  def inputDatastatsForOnlyLineageCols: Boolean = getOptBooleanPropOrConf(ConfKeys.InputDatastatsOnlyLineageCols).getOrElse(false)

  def inputDatastatsKeepFilters: Boolean = getOptBooleanPropOrConf(ConfKeys.InputDatastatsKeepFilters).getOrElse(false)

  /**
   * Projects named by the Projects key (a list), enqueued into the batch; None when there are none.
   */
  def getProjectsFromConfig(apiWrapper: BatchDamEntitiesApiWrapper): Option[List[ProjectRef]] = {
    import apiWrapper.Implicits.implicitBatchItemsCont
    getOptStringSeqConf(ConfKeys.Projects).map(_.filter(_.nonEmpty).toList).filter(_.nonEmpty)
      .map(_.map(name => Project(ProjectPK(name)).enqueToBatch().toRef))
  }
}

object EnvironnementProvider {
  /**
   * The class named by EnvironnementProviderClassName, built through its (Configuration,
   * BatchDamEntitiesApiWrapper) constructor, else the provider reading everything from the
   * configuration.
   */
  def create(configuration: Configuration, apiWrapper: BatchDamEntitiesApiWrapper): EnvironnementProvider =
    Option(configuration.getString(ConfKeys.EnvironnementProviderClassName)).filter(_.nonEmpty) match {
      case Some(className) =>
        Class.forName(className, true, Thread.currentThread().getContextClassLoader)
          .getConstructor(classOf[Configuration], classOf[BatchDamEntitiesApiWrapper])
          .newInstance(configuration, apiWrapper).asInstanceOf[EnvironnementProvider]
      case None => new ConfigurationEnvironnementProvider(configuration, apiWrapper)
    }
}

/**
 * The provider of `track`: user (the OS user when not configured), code version (repository and
 * version), runtime environment, projects and process names from the configuration keys. The
 * entities are enqueued into the batch when the provider is built.
 */
class ConfigurationEnvironnementProvider(val configuration: Configuration, apiWrapper: BatchDamEntitiesApiWrapper)
  extends EnvironnementProvider {
  import apiWrapper.Implicits.implicitBatchItemsCont

  override val getUser: Option[User] =
    getOptStrPropOrConfOrEnvVar(ConfKeys.User).orElse(sys.props.get("user.name"))
      .map(name => User(UserPK(name)).enqueToBatch())

  override val getCodeVersion: Option[CodeVersion] = for {
    repository <- getOptStrPropOrConf(ConfKeys.CodeRepo)
    version <- getOptStrPropOrConf(ConfKeys.CodeVersion)
  } yield {
    val codeBase = CodeBase(CodeBasePK(repository)).enqueToBatch()
    CodeVersion(CodeVersionPK(version, codeBase.toRef), getUser.map(_.toRef).toList).enqueToBatch()
  }

  override val getRuntimeEnvironment: Option[String] = getOptStrPropOrConf(ConfKeys.RuntimeEnvironment)

  override val getProjects: Option[List[ProjectRef]] = getProjectsFromConfig(apiWrapper)

  override def explicitProcessName: Option[String] = getOptStrPropOrConf(ConfKeys.ProcessName)
}
