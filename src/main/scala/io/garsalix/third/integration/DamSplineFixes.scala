/*
 * Builds Spline lineage for a Spark QueryExecution when the normal harvest failed or returned
 * nothing, and qualifies HDFS paths without throwing. handleSplineErrors logs any harvest failure,
 * then, for three fixed funcName values only, calls fallbackExecPlan, which calls
 * extractStandaloneSplineWriteOp and pairs the plan with a fresh ExecutionEvent. The companion's
 * maybeWriteOp is how callers tell a real write from the placeholder.
 * HDFSPathQualifierWithFallback keeps the raw path when qualification throws and reduces file URIs
 * to a single slash.
 */
package io.garsalix.third.integration

import io.garsalix.third.integration.spline.DamLogging
import io.garsalix.third.integration.DamSplineFixes.HarvestResult
import org.apache.spark.sql.execution.QueryExecution
import org.apache.hadoop.conf.Configuration
import za.co.absa.commons.lang.CachingConverter
import za.co.absa.spline.harvester.conf.SplineConfigurer.SplineMode.SplineMode
import za.co.absa.spline.harvester.builder.OperationNodeBuilderFactory
import za.co.absa.spline.harvester.builder.read.ReadCommandExtractor
import za.co.absa.spline.harvester.builder.write.WriteCommandExtractor
import za.co.absa.spline.harvester.iwd.IgnoredWriteDetectionStrategy
import za.co.absa.spline.harvester.ComponentCreatorFactory
import za.co.absa.spline.harvester.extra.UserExtraMetadataProvider
import za.co.absa.spline.harvester.{HarvestingContext, ModelConstants}
import za.co.absa.spline.harvester.qualifier.HDFSPathQualifier
import za.co.absa.spline.producer.model.{ExecutionEvent, ExecutionPlan, Operations, SystemInfo, WriteOperation}

import java.util.UUID
import scala.util.Try
import scala.util.control.NonFatal

/**
 * Pairs the built write node with the plan extraInfo map, so both come from the same converter
 * caches.
 */
case class SplineWriteOpResult(writeOp: WriteOperation, extraInfo: Map[String, Any])

/** Generic fixes for Dam cases */
object DamSplineFixes {
  /**
   * None means no lineage is reported for this query.
   */
  type HarvestResult = Option[(ExecutionPlan, ExecutionEvent)]

  def maybeWriteOp(plan: ExecutionPlan): Option[WriteOperation] = {
    // An empty outputSource marks the placeholder from emptyWriteOperation, so a fallback plan
    // with no extracted write gives None here.
    if (plan.operations.write.outputSource != "") Some(plan.operations.write) else None
  }
}

/** Helpers Utils to get a lineage even if std spark plugin mechanism fails.
 * We basically reproduce what happens in std spark plugin + add a fallback. */
class DamSplineFixes(ctx: HarvestingContext,
                     splineMode: SplineMode,
                     writeCommandExtractor: WriteCommandExtractor,
                     readCommandExtractor: ReadCommandExtractor,
                     iwdStrategy: IgnoredWriteDetectionStrategy,
                     userExtraMetadataProvider: UserExtraMetadataProvider
                    ) extends DamLogging {

  /**
   * A failed or empty harvest yields the fallback only for "train", "h2o_model_save" and "save";
   * any other funcName yields None. A successful Some result is returned unchanged.
   */
  def handleSplineErrors(splineResult: Try[HarvestResult], qe: QueryExecution, funcName: String): HarvestResult = {
    splineResult
      .recover {
        // we log all spline errors but in select cases below ignore some of them
        case NonFatal(ex) => {
          // The rethrow is caught by Try.recover and becomes a Failure again, so this branch only
          // logs; toOption then turns it into None.
          damLogError(s"Failed extracting DAM lineage from QueryExecution (funcName=${funcName})", ex); throw ex
        }
      }
      .toOption.flatten.orElse {
      if (funcName != "train" && funcName != "h2o_model_save" && funcName != "save") {
        damLogInfo(s"Ignoring (funcName=${funcName})")
        None
      } else {
        damLogInfo(s"Defaulting to DAM fallback spline result (funcName=${funcName})")
        // we extract plan ourselves and generate a random execution id
        val fallbackPlan = fallbackExecPlan(qe)

        // Logs whether a real write was found, because the fallback plan is returned even when it
        // only holds the placeholder.
        damLogInfo(s"Did DAM fallback for write operation extraction succeeded: ${DamSplineFixes.maybeWriteOp(fallbackPlan).isDefined} (funcName=${funcName})")
        // Ties the event to the plan through the plan's random id.
        Some(fallbackPlan -> emptyExecEvent(fallbackPlan.id))
      }
    }
  }

  /** placeholder write operation, used when none could be extracted */
  private def emptyWriteOperation: WriteOperation = {
    new WriteOperation(
      "",
      None,
      true,
      123,
      List.empty,
      None,
      None
    )
  }

  /**
   * The plan gets a new random UUID on every call, so two fallbacks for the same query never share
   * an id.
   */
  def fallbackExecPlan(qe: QueryExecution): ExecutionPlan = {
    val maybeWriteOp = extractStandaloneSplineWriteOp(qe)
    val uuid = UUID.randomUUID()
    new ExecutionPlan(
      id = uuid,
      operations = new Operations(
        write = maybeWriteOp.map(_.writeOp).getOrElse(emptyWriteOperation),
        reads = None,
        other = None
      ),
      systemInfo = new SystemInfo("", ""),
      agentInfo = None,
      extraInfo = maybeWriteOp.map(_.extraInfo))
  }

  /**
   * Timestamp is the wall-clock time in milliseconds at creation, not when the query ran.
   */
  def emptyExecEvent(planId: UUID) = new ExecutionEvent(
    planId = planId,
    timestamp = System.currentTimeMillis(),
    durationNs = None,
    extra = None
  )

  /** Extracts a write command from a QueryExecution instance */
  def extractStandaloneSplineWriteOp(qe: QueryExecution): Option[SplineWriteOpResult] = {
    val session = qe.sparkSession
    // A new factory per call keeps its converter caches limited to this one write node.
    val componentCreatorFactory = new ComponentCreatorFactory
    val opNodeBuilderFactory = new OperationNodeBuilderFactory(
      userExtraMetadataProvider, componentCreatorFactory, ctx)
    // asWriteCommand may return None when the logical plan holds no write command; the result is
    // then None and no extraInfo is built.
    val result = Try(writeCommandExtractor.asWriteCommand(qe.logical))
      .map(_.map { wc =>
        opNodeBuilderFactory.writeNodeBuilder(wc).build()
      })
      .recover {
        // As in handleSplineErrors, the rethrow only logs; the Try ends as a Failure and then as
        // None.
        case NonFatal(e) => damLogError("Unable to extract write operation info", e); throw e
      }
      .toOption.flatten
      .map(writeOp =>
        SplineWriteOpResult(
          writeOp = writeOp,
          extraInfo = Map[String, Any](
            ModelConstants.ExecutionPlanExtra.AppName -> qe.sparkSession.sparkContext.appName,
            ModelConstants.ExecutionPlanExtra.DataTypes -> componentCreatorFactory.dataTypeConverter.asInstanceOf[CachingConverter].values,
            ModelConstants.ExecutionPlanExtra.Attributes -> componentCreatorFactory.attributeConverter.asInstanceOf[CachingConverter].values
          )
        ))
    damLogInfo(s"extractStandaloneSplineWriterOp result: ${result}")
    result
  }
}

/** HDFS path qualifier that falls back to the given path when qualification fails */
class HDFSPathQualifierWithFallback(hadoopConfiguration: Configuration) extends HDFSPathQualifier(hadoopConfiguration) {

  /**
   * If super.qualify throws, the input path is kept as it is and still passes through
   * ensureOneSlash.
   */
  override def qualify(path: String): String = {
    val newPath = Try(super.qualify(path)).getOrElse(path)

    ensureOneSlash(newPath)
  }

  def ensureThreeSlashes(newPath: String): String = {
    newPath match {
      case u if u.startsWith("file:///") => newPath
      case u if u.startsWith("file://") => newPath.replace("file://", "file:///")
      case u if u.startsWith("file:/") => newPath.replace("file:/", "file:///")
      case _ => newPath
    }
  }

  def ensureOneSlash(newPath: String): String = {
    newPath match {
      case u if u.startsWith("file:///") => newPath.replace("file:///", "file:/")
      case u if u.startsWith("file://") => newPath.replace("file://", "file:/")
      case _ => newPath
    }
  }

}
