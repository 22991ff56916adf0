/*
 * Lets lineage tracking treat an H2O MOJO prediction UDF as depending on extra model inputs.
 * Callers register a model uid with a model path and input attributes in a shared map guarded by
 * the object's lock. While lineage is built, those attributes are offered as extra leaf-node
 * inputs, and a matching UDF gains dependencies on them. cleanLineage afterwards drops sources
 * from registered paths that no column lineage uses.
 */
package org.apache.spark.sql.garsalix

import io.garsalix.util.lineage.{ControlFlow, DataFlow, DataFrameLineage, Flow}
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, ScalaUDF}
import org.slf4s.Logging

import scala.util.Try

case class H2oPipelineInputResolverRule(extraDependencyPathsAndSchemas: Map[String, Seq[AttributeReference]])

object H2oPipelineCustomSparkInputResolver extends EmptyCustomSparkInputResolverTrait with Logging {

  /**
   * Read and written only inside this.synchronized, and replaced as a whole map rather than
   * mutated in place.
   */
  private var modelMapping: Map[String, H2oPipelineInputResolverRule] = Map()

  def damLogInfo(s: => String): Unit = log.info(s)

  def getModelKey(uid: String) = {
    uid
  }

  def registerPipelineModel(modelUid: String, modelPath:String, modelInputSchemaExprs: Seq[AttributeReference]) = {
    this.synchronized {
      // Registering an existing uid again replaces its rule, so each rule holds exactly one path.
      modelMapping = modelMapping + (modelUid -> H2oPipelineInputResolverRule(Map(modelPath -> modelInputSchemaExprs)))
    }
  }

  def unregisterAllPipelineModels(): Unit = {
    this.synchronized {
      modelMapping = Map()
    }
  }

  def fetchPipelineModelMapping(uid: String): Option[H2oPipelineInputResolverRule] = {
    this.synchronized {
      return modelMapping.get(getModelKey(uid))
    }
  }

  def fetchAllRegisteredModels(): Map[String, H2oPipelineInputResolverRule] = {
    this.synchronized {
      return modelMapping
    }
  }

  def fetchModelIdFromUdf(udf: ScalaUDF) = {
    if (udf.function.getClass.getName.contains("ai.h2o.sparkling.ml.models.H2OMOJOPrediction")) {
      // The uid is reached by reflection through the function's $outer field; any failure along
      // the way yields None instead of an exception.
      val maybeModelUid = Try {
        val model = SparkLineageUtil.getF[Any](udf.function, "$outer")
        SparkLineageUtil.getF[String](model, "uid")
      }.toOption
      damLogInfo(s"Found H2O pipelines UDF: h2o uid= $maybeModelUid!")
      maybeModelUid
    } else {
      None
    }
  }

  /**
   * Way to post-filter lineage - for ex. to remove extra-inputs which were added but ended not being used
   */
  override def cleanLineage(lin: DataFrameLineage): DataFrameLineage = {
    // all what was added for H2O
    val allFakeModelPaths = fetchAllRegisteredModels().values.flatMap(_.extraDependencyPathsAndSchemas.keys).toSet
    // With nothing registered, the lineage is returned unchanged.
    if (allFakeModelPaths.isEmpty)
      lin
    else {
      // ok, we have registered fake inputs - we need to remove them then if not used
      val referencedInputExprIds: Set[Long] = lin.columnLineage.values.flatMap(_.map(_._1)).toSet
      // find columns for which we have to drop mappings
      val badExprIds = lin.columnDataSource.filter({
        // A source is dropped only if both hold: its path is a registered model path, and its
        // exprId appears in no column lineage.
        case (exprId, path) => allFakeModelPaths.contains(path) && !referencedInputExprIds.contains(exprId)
      }).keys.toSet

      lin.copy(
        columnDataSource = lin.columnDataSource.filterNot({ case (exprId, path) => badExprIds.contains(exprId) }),
        inputQualifiedNames = lin.inputQualifiedNames.filterNot({ case (exprId, _) => badExprIds.contains(exprId)})
      )
    }
  }

  override def resolveExtraLeafNodeInputSchemas(plan: Any): Map[String, Seq[AttributeReference]] = {
    // Later maps win when two models share a path; with no models registered, this returns an
    // empty map.
    fetchAllRegisteredModels().values.map(_.extraDependencyPathsAndSchemas).reduceOption(_ ++ _).getOrElse(Map())
  }

  override def getExtraScalaUdfDependencies(udf: ScalaUDF): Set[(Long, Flow)] = {
    // here there should be only one, so basically this is an `.flatMap.headOption`
    damLogInfo("checking UDF from H2O pipeline match: " + udf.function.getClass.getName + "!")
    // The Option becomes a Set, so at most one rule applies; with three input attributes, for
    // example, the UDF gains six pairs, a DataFlow and a ControlFlow pair for each exprId.
    fetchModelIdFromUdf(udf).flatMap(fetchPipelineModelMapping).toSet.flatMap{ rule: H2oPipelineInputResolverRule =>
      damLogInfo("found a matching UDF inputs override for H2O pipeline: " + udf.function.getClass.getName + "!")

      rule.extraDependencyPathsAndSchemas.flatMap(_._2).map(_.exprId.id).flatMap{ exprId =>
        Set((exprId, DataFlow), (exprId, ControlFlow))
      }
    }
  }
}
