// Stand-in replacing the Spline agent API (not served): harvests a Spark write into an execution plan.
package za.co.absa.spline.harvester

import java.util.UUID

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.{Attribute => SparkAttribute}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.{QueryExecution, SparkPlan}
import org.apache.spark.sql.types.{ArrayType, StructType, DataType => SparkDataType}
import org.apache.spark.sql.util.QueryExecutionListener
import za.co.absa.commons.lang.{CachingConverter, Converter}
import za.co.absa.spline.harvester.builder.OperationNodeBuilderFactory
import za.co.absa.spline.harvester.builder.dsformat.PluggableDataSourceFormatResolver
import za.co.absa.spline.harvester.builder.read.{PluggableReadCommandExtractor, ReadCommandExtractor}
import za.co.absa.spline.harvester.builder.write.{PluggableWriteCommandExtractor, WriteCommandExtractor}
import za.co.absa.spline.harvester.conf.SplineConfigurer
import za.co.absa.spline.harvester.conf.SplineConfigurer.SplineMode
import za.co.absa.spline.harvester.conf.SplineConfigurer.SplineMode.SplineMode
import za.co.absa.spline.harvester.dispatcher.LineageDispatcher
import za.co.absa.spline.harvester.extra.UserExtraMetadataProvider
import za.co.absa.spline.harvester.iwd.IgnoredWriteDetectionStrategy
import za.co.absa.spline.harvester.plugin.registry.AutoDiscoveryPluginRegistry
import za.co.absa.spline.harvester.qualifier.HDFSPathQualifier
import za.co.absa.spline.model.{Attribute, dt}
import za.co.absa.spline.producer.model._

import scala.concurrent.duration._
import scala.util.{Success, Try}

case class HarvestingContext(logicalPlan: LogicalPlan, executedPlanOpt: Option[SparkPlan], session: SparkSession)

object ModelConstants {
  object ExecutionPlanExtra {
    val AppName = "appName"
    val DataTypes = "dataTypes"
    val Attributes = "attributes"
  }

  object OperationExtras {
    val SourceType = "sourceType"
    val DestinationType = "destinationType"
  }
}

/** Spark (type, nullable) to data type; nested types are converted (and cached) too. */
class DataTypeConverter extends Converter {
  type From = (SparkDataType, Boolean)
  type To = dt.DataType

  def convert(arg: From): To = arg match {
    case (StructType(fields), nullable) =>
      dt.Struct(fields.toSeq.map(f => dt.StructField(f.name, convert(f.dataType -> f.nullable).id)), nullable)
    case (ArrayType(elementType, containsNull), nullable) => dt.Array(convert(elementType -> containsNull).id, nullable)
    case (other, nullable) => dt.Simple(other.typeName, nullable)
  }
}

class AttributeConverter(dataTypeConverter: DataTypeConverter) extends Converter {
  type From = SparkAttribute
  type To = Attribute

  def convert(attr: From): To = Attribute(UUID.randomUUID(), attr.name, dataTypeConverter.convert(attr.dataType -> attr.nullable).id)
}

/** The converters of one harvest: each Spark attribute (by expression id) and data type is converted once. */
class ComponentCreatorFactory {
  val dataTypeConverter: DataTypeConverter with CachingConverter = new DataTypeConverter with CachingConverter
  val attributeConverter: AttributeConverter with CachingConverter = new AttributeConverter(dataTypeConverter) with CachingConverter {
    override protected def keyOf(attr: SparkAttribute): Key = attr.exprId
  }
}

class LineageHarvester(ctx: HarvestingContext,
                       splineMode: SplineMode,
                       writeCommandExtractor: WriteCommandExtractor,
                       readCommandExtractor: ReadCommandExtractor,
                       iwdStrategy: IgnoredWriteDetectionStrategy,
                       userExtraMetadataProvider: UserExtraMetadataProvider) {

  /** The plan of the write in the context's logical plan (reads are the relations its query reads), None without a write. */
  def harvest(result: Try[Duration]): Option[(ExecutionPlan, ExecutionEvent)] =
    if (splineMode == SplineMode.DISABLED) None
    else writeCommandExtractor.asWriteCommand(ctx.logicalPlan).map { wc =>
      val components = new ComponentCreatorFactory
      val builders = new OperationNodeBuilderFactory(userExtraMetadataProvider, components, ctx)
      val reads = wc.query.flatMap(readCommandExtractor.asReadCommand(_).toSeq).zipWithIndex
        .map { case (rc, i) => builders.readNodeBuilder(rc, i + 1).build() }
      val write = builders.writeNodeBuilder(wc).build().copy(childIds = reads.map(_.id))
      // Only the write and its reads are recorded here, with no other operations, whereas Spline
      // also records the transformations between the reads and the write as operations of the
      // plan.
      val plan = ExecutionPlan(UUID.randomUUID(), Operations(write, Some(reads), None),
        SystemInfo("spark", ctx.session.version), None, Some(Map(
          ModelConstants.ExecutionPlanExtra.AppName -> ctx.session.sparkContext.appName,
          ModelConstants.ExecutionPlanExtra.DataTypes -> components.dataTypeConverter.values.toList,
          ModelConstants.ExecutionPlanExtra.Attributes -> components.attributeConverter.values.toList)))
      plan -> ExecutionEvent(plan.id, System.currentTimeMillis(), result.toOption.map(_.toNanos), None)
    }
}

class LineageHarvesterFactory(session: SparkSession,
                              splineMode: SplineMode,
                              iwdStrategy: IgnoredWriteDetectionStrategy,
                              userExtraMetadataProvider: UserExtraMetadataProvider) {

  def harvester(logicalPlan: LogicalPlan, executedPlan: Option[SparkPlan]): LineageHarvester = {
    val registry = new AutoDiscoveryPluginRegistry(new HDFSPathQualifier(session.sparkContext.hadoopConfiguration), session)
    val formatResolver = new PluggableDataSourceFormatResolver(registry)
    new LineageHarvester(HarvestingContext(logicalPlan, executedPlan, session), splineMode,
      new PluggableWriteCommandExtractor(registry, formatResolver), new PluggableReadCommandExtractor(registry, formatResolver),
      iwdStrategy, userExtraMetadataProvider)
  }
}

/** Harvests each successful query and sends its plan, then its event. */
class QueryExecutionEventHandler(harvesterFactory: LineageHarvesterFactory, lineageDispatcher: LineageDispatcher) {

  def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit =
    harvesterFactory.harvester(qe.analyzed, Some(qe.executedPlan)).harvest(Success(durationNs.nanos)).foreach {
      case (plan, event) =>
        lineageDispatcher.send(plan)
        lineageDispatcher.send(event)
    }

  def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = ()
}

object SparkLineageInitializer {

  implicit class SparkSessionWrapper(sparkSession: SparkSession) {
    /** Registers the configurer's handler as a listener of the session, unless its mode is DISABLED. */
    def enableLineageTracking(configurer: SplineConfigurer): SparkSession = {
      if (configurer.splineMode != SplineMode.DISABLED) {
        val handler = configurer.queryExecutionEventHandler
        sparkSession.listenerManager.register(new QueryExecutionListener {
          override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit = handler.onSuccess(funcName, qe, durationNs)

          override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = handler.onFailure(funcName, qe, exception)
        })
      }
      sparkSession
    }
  }
}

package iwd {
  /**
   * This stub strategy is empty and never consulted, whereas Spline's strategy decides whether a
   * write was really executed.
   */
  trait IgnoredWriteDetectionStrategy
}

package extra {
  /**
   * This stub provider is empty and nothing reads it, whereas Spline's provider supplies extra
   * metadata for plans, events and operations.
   */
  trait UserExtraMetadataProvider
}

package dispatcher {
  trait LineageDispatcher {
    def send(plan: ExecutionPlan): String

    def send(event: ExecutionEvent): Unit
  }
}

package qualifier {
  /** Qualifies a path with its Hadoop file system, e.g. `/tmp/x` -> `file:/tmp/x`. */
  class HDFSPathQualifier(hadoopConfiguration: Configuration) {
    def qualify(path: String): String = {
      val p = new Path(path)
      p.getFileSystem(hadoopConfiguration).makeQualified(p).toString
    }
  }
}

package plugin.registry {
  /** What the extractors share: the path qualifier and the session. */
  class AutoDiscoveryPluginRegistry(val pathQualifier: HDFSPathQualifier, val session: SparkSession)
}
