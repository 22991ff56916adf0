// Stand-in replacing the Spline agent API (not served): the configurer of the lineage tracking.
package za.co.absa.spline.harvester.conf

import org.apache.commons.configuration.{AbstractConfiguration, Configuration}
import org.apache.spark.sql.SparkSession
import za.co.absa.spline.harvester.{LineageHarvesterFactory, QueryExecutionEventHandler}
import za.co.absa.spline.harvester.conf.SplineConfigurer.SplineMode
import za.co.absa.spline.harvester.conf.SplineConfigurer.SplineMode.SplineMode
import za.co.absa.spline.harvester.dispatcher.LineageDispatcher
import za.co.absa.spline.harvester.extra.UserExtraMetadataProvider
import za.co.absa.spline.harvester.iwd.IgnoredWriteDetectionStrategy

import scala.collection.JavaConverters._

trait SplineConfigurer {
  def splineMode: SplineMode

  def queryExecutionEventHandler: QueryExecutionEventHandler
}

object SplineConfigurer {

  /**
   * This stub has only DISABLED and ENABLED, whereas Spline's agent has DISABLED, REQUIRED and
   * BEST_EFFORT, so withName at the mode lookup throws for the latter two.
   */
  object SplineMode extends Enumeration {
    type SplineMode = Value
    val DISABLED, ENABLED = Value
  }

}

/** Mode from `spline.mode` (ENABLED by default); the dispatcher is the user's. */
abstract class DefaultSplineConfigurer(sparkSession: SparkSession, configuration: Configuration) extends SplineConfigurer {

  /**
   * Defaults to ENABLED here; Spline defaults spline.mode to BEST_EFFORT.
   */
  lazy val splineMode: SplineMode = SplineMode.withName(configuration.getString("spline.mode", SplineMode.ENABLED.toString))

  lazy val ignoredWriteDetectionStrategy: IgnoredWriteDetectionStrategy = new IgnoredWriteDetectionStrategy {}

  lazy val userExtraMetadataProvider: UserExtraMetadataProvider = new UserExtraMetadataProvider {}

  def lineageDispatcher: LineageDispatcher

  def queryExecutionEventHandler: QueryExecutionEventHandler = new QueryExecutionEventHandler(
    new LineageHarvesterFactory(sparkSession, splineMode, ignoredWriteDetectionStrategy, userExtraMetadataProvider), lineageDispatcher)
}

/** The Hadoop configuration seen as a commons configuration. */
class HadoopConfiguration(hadoopConfiguration: org.apache.hadoop.conf.Configuration) extends AbstractConfiguration {

  override def isEmpty: Boolean = hadoopConfiguration.size == 0

  override def containsKey(key: String): Boolean = hadoopConfiguration.get(key) != null

  override def getProperty(key: String): AnyRef = hadoopConfiguration.get(key)

  override def getKeys: java.util.Iterator[String] = hadoopConfiguration.iterator.asScala.map(_.getKey).asJava

  override protected def addPropertyDirect(key: String, value: Any): Unit = hadoopConfiguration.set(key, String.valueOf(value))
}
