/*
 * Records lineage for H2O model predictions and pipeline model loads that arrive as event-bus
 * events. Both report types add the normalized model path to the shared resolver's set of model
 * files and register a datasource format override for it. A prediction report also maps the test
 * frame id to a resolver rule built from the dataset's analyzed plan, while a pipeline report
 * registers the model uid with the pipeline resolver. Writes to the shared resolver state happen
 * while holding the lock on the H2oCustomSparkInputResolver object.
 */
package io.garsalix.third.integration.h2o

import io.garsalix.dam.lineage.spark.lineage.DatasourceFormatOverrides
import java.util
import com.google.common.eventbus.Subscribe
import org.apache.spark.sql.garsalix.{H2oPipelineCustomSparkInputResolver, SparkLineageUtil}
import org.apache.spark.sql.garsalix.h2o.{H2oCustomSparkInputResolver, H2oFrameResolverRule}
import io.garsalix.third.integration.spline.{DamLogging, H2oModelPaths}
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.Dataset

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

case class H2OPredictLineageReport(
  model_input_file_path: String,
  model_class: String,
  model_file_format: Option[String],

  test_dataset_spark_dataset: Dataset[_],
  test_dataset_frameid: String,

  predict_result_field_names_jvm: util.ArrayList[String]
) extends H2oModelFileFormatHelpers {
  def getSanitizedModelPath = H2oModelPaths.normalizeModelPath(model_input_file_path)
}

case class H2oPipelineModelInputReport(
  model_uid: String,
  model_class: String,
  model_file_format: Option[String],
  model_input_file_path: String
) extends H2oModelFileFormatHelpers {
  def getSanitizedModelPath = H2oModelPaths.normalizeModelPath(model_input_file_path)
}

case class FakeH2oModelFileLineage(path: String, modelInputExprs: Seq[AttributeReference] = Seq(AttributeReference("data", DataTypes.ByteType)()))

object H2oPredictLineageListener {
  /**
   * Guarded by the object's monitor, so the resolver chain is installed at most once even under
   * concurrent calls.
   */
  private var registered = false

  def registerLineageResolver(): Unit = {
    synchronized {
      if (! registered) {
        registered = true
        // orElse tries the resolvers left to right, so H2O frame rules take precedence over
        // pipeline rules, and the default resolver only handles inputs that neither H2O resolver
        // matches.
        SparkLineageUtil.customInputsResolver = H2oCustomSparkInputResolver.orElse(H2oPipelineCustomSparkInputResolver).orElse(SparkLineageUtil.defaultInputsResolver)
      }
    }
  }
}

class H2oPredictLineageListener() extends DamLogging {

  @Subscribe
  def h2oRegisterPredictLineage(event: H2OPredictLineageReport): Unit = H2oPredictLineageListenerImpl.h2oRegisterPredictLineage(event)

  @Subscribe
  def h2oRegisterPipelineModelInput(event: H2oPipelineModelInputReport): Unit = H2oPredictLineageListenerImpl.h2oRegisterPipelineModelInput(event)

}

object H2oPredictLineageListenerImpl extends DamLogging {
  /**
   * Keyed by test frame id and only written while holding the H2oCustomSparkInputResolver lock. A
   * later report for the same frame id replaces the earlier entry.
   */
  var registeredH2oPredictions: Map[String, H2OPredictLineageReport] = Map.empty

  def h2oRegisterPredictLineage(event: H2OPredictLineageReport): Unit =
    try {
      // Process the event
      damLogInfo("Received a H2OPredictLineageReport: " + event)

      // newInstance gives each event its own copies of the output attributes with fresh expression
      // ids, so rules registered for different predictions do not share ids.
      val modelInputExprs = H2oModelSaveHandler.MODEL_OUT_FIELDS_SPARK_EXPRS.map(_.newInstance())

      H2oCustomSparkInputResolver.synchronized {
        registeredH2oPredictions += event.test_dataset_frameid -> event
        // Like the map above, a repeated frame id overwrites the existing rule.
        H2oCustomSparkInputResolver.frameMapping += (event.test_dataset_frameid ->
          H2oFrameResolverRule(
            frameId = event.test_dataset_frameid
            , dsPaths = Seq(event.test_dataset_spark_dataset.toDF().queryExecution.analyzed)
            , modelPathsExprs = Map(event.getSanitizedModelPath -> modelInputExprs)
            , resolveModelPathWithOperation = _ => Map.empty
            , predictResultFieldNamesJVM = event.predict_result_field_names_jvm.asScala
          ))
      }
      // Called outside the synchronized block because registerH2oModelDs takes the same lock
      // itself.
      registerH2oModelDs(
        event.getDatasourceFormat,
        event.getSanitizedModelPath
      )
    } catch {
      // Non-fatal failures are logged and not rethrown, so a bad report only skips its own lineage
      // registration.
      case NonFatal(ex) =>
        damLogError("issue in h2oRegisterPredictLineage", ex)
    }

  def h2oRegisterPipelineModelInput(event: H2oPipelineModelInputReport): Unit =
    try {
      // Process the event
      damLogInfo("Received a h2oRegisterPipelineModelInput: " + event)
      val modelInputSchemaExprs = H2oModelSaveHandler.MODEL_OUT_FIELDS_SPARK_EXPRS.map(_.newInstance())

      registerH2oModelDs(
        event.getDatasourceFormat,
        event.getSanitizedModelPath
      )
      // Runs after the model path is registered, so the path is already in the set of model files
      // when the uid is linked to it.
      H2oPipelineCustomSparkInputResolver.registerPipelineModel(
        event.model_uid
        , event.getSanitizedModelPath
        , modelInputSchemaExprs)
    } catch {
      case NonFatal(ex) =>
        damLogError("issue in h2oRegisterPipelineModelInput", ex)
    }



  private def registerH2oModelDs(modelDsFormat: String, sanitizedModelPath: String): Unit = {
    H2oCustomSparkInputResolver.synchronized {
      // This is a set addition, so registering the same path again adds no duplicate. The format
      // override below is added outside the lock.
      H2oCustomSparkInputResolver.modelFilePaths += sanitizedModelPath
    }
    DatasourceFormatOverrides.addOverride(sanitizedModelPath, modelDsFormat)
  }
}
