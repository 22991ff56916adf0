package org.apache.spark.ml

import org.apache.spark.SparkContext
import org.apache.spark.ml.param.Params
import org.apache.spark.ml.util.DefaultParamsWriter
import org.json4s.JsonAST.{JObject, JValue}

object HackDefaultParamsWriterAccess {
  /**
   * The metadata JSON Spark ML writes next to a saved model (class, timestamp, Spark version, uid,
   * params). Needs a running or creatable SparkContext for the version.
   */
  def getMetadata(instance: Params, extraMetadata: Option[JObject], paramMap: Option[JValue]): String =
    DefaultParamsWriter.getMetadataToSave(instance, SparkContext.getOrCreate(), extraMetadata, paramMap)
}
