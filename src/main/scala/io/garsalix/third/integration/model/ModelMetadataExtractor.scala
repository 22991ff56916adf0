/*
 * Defines the shared contract for model extractors: apply checks the runtime class against
 * modelClassName before delegating to applyImpl, and paramsExtractor provides parameter metadata.
 */
package io.garsalix.third.integration.model

import org.apache.spark.ml.param.Params
import org.apache.spark.ml.util.MLWritable
import org.apache.spark.ml.HackDefaultParamsWriterAccess

/**
  * Common model extractor trait
  */
trait ModelMetadataExtractor {
  def modelClassName: String

  /**
   * Passes None for both optional arguments of getMetadata.
   */
  def paramsExtractor(x: Params with MLWritable) = {
    HackDefaultParamsWriterAccess.getMetadata(x, None, None)
  }
  /**
    * @return (ModelStats, ModelParams serialised to json)
    */
  def apply(model: Any): (Map[String, Double], String) = {
    // The class name must match exactly, so a subclass fails with IllegalArgumentException; this
    // lets applyImpl cast without checking.
    require(model.getClass.getName == modelClassName, s"Wrong model passed: received ${model.getClass.getName}, expecting ${modelClassName}")
    applyImpl(model)
  }

  def applyImpl(model: Any): (Map[String, Double], String)

}
