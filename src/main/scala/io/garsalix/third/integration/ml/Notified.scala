/*
 * Turns Spark ML training and saving into events posted on one shared Guava EventBus. trainModel
 * uses reflection to find the model class that the predictor's train method (or fit, for KMeans)
 * returns, then posts MachineLearningModelTrained with the Spark application id. saveModel asks
 * Estimators for metrics and JSON from extractors registered under the model's runtime class name,
 * then posts MachineLearningModelSaved. Estimators loads its extractors from configuration when
 * the object is first initialised.
 */
package io.garsalix.third.integration.ml

import java.util

import com.google.common.collect.{HashMultimap, Multimap, Multimaps}
import com.google.common.eventbus.EventBus
import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.{LazyLogging, Logger}
import io.garsalix.third.integration.model.ModelMetadataExtractor
import io.garsalix.third.integration.utils.getSparkContext
import org.apache.spark.ml.util.MLWritable
import org.apache.spark.sql.Dataset
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._

case class H2OMachineLearningModelTrainedAndSaved(inputDatasets: util.HashMap[String, Dataset[_]], modelInfoJson:String)

case class MachineLearningModelTrained(applicationId: String, ml: Any, ds: Dataset[_], modelClassName: String)

case class MachineLearningModelSaved(applicationId: String, ml: MLWritable, path: String, metrics: Option[Map[String, Double]], extraAsJson: Option[String])

object Notified extends LazyLogging {

  override lazy val logger: Logger = Logger(LoggerFactory.getLogger(getClass))

  /**
   * Subscribers must register on this bus before an event is posted, because posting only reaches
   * handlers registered at that moment.
   */
  val eventBus: EventBus = new EventBus()

  def trainModel(predictor: Any, ds: Dataset[_]): Unit = {
    logger.warn("Model trained")
    val c = predictor.getClass
    // Drops any train method declared to return PredictionModel itself, so that a concrete model
    // class name is kept.
    val trainMethod = c.getDeclaredMethods.filter(_.getName == "train").filterNot(_.getReturnType.getName=="org.apache.spark.ml.PredictionModel").headOption
    // KMeans is looked up through its fit method instead of train
    val kmeansFit = if("org.apache.spark.ml.clustering.KMeans".equals(predictor.getClass.getName)){
      c.getDeclaredMethods.find(m => m.getName == "fit" && !m.isBridge)
    }else None
    // Throws NoSuchElementException when neither method exists, and nothing here catches it.
    val m = trainMethod.orElse(kmeansFit).get
    val modelClassName = m.getReturnType.getName
    logger.info(s"Model class name: ${modelClassName}")

    val applicationId = ds.sparkSession.sparkContext.applicationId

    logger.info(s"Posting MachineLearningModelTrained event")
    eventBus.post(MachineLearningModelTrained(applicationId, predictor, ds, modelClassName))
  }

  def saveModel(ml: MLWritable, path: String) {
    try {
      logger.info(s"Model saved")
      logger.debug(s"Machine Learning Model: ${ml}")
      logger.debug(s"Path: ${path}")
      val sc = getSparkContext(ml)
      val applicationId = sc.applicationId
      logger.debug(s"Spark application: ${applicationId}")

      val md = Estimators.apply(ml) match {
        case Some(e)  => {
          logger.debug(s"Estimations for ${ml}")
          Some(e)
        }
        case None => {
          logger.warn(s"No estimator found for ${ml}")

          None
        }
      }

      // Metrics and JSON are both None when no extractor matched the model.
      val message = MachineLearningModelSaved(applicationId, ml, path, md.map(_._1), md.map(_._2))
        logger.info(s"Posting MachineLearningModelSaved evebt")
      eventBus.post(message)
    } catch {
      // Every failure is logged and swallowed, so the caller never sees an exception and no event
      // is posted.
      case x: Throwable => x.printStackTrace()
        logger.error(s"Cannot deal with SaveModel event for ${ml}", x)
    }
  }

}

object Estimators extends LazyLogging {
  override lazy val logger: Logger = Logger(LoggerFactory.getLogger(getClass))

  private val conf = ConfigFactory.load()
  private val damExtractors = conf.getStringList("dam.third.integration.spark.ml.extractors")

  /**
   * HashMultimap keeps several extractors per class name but drops a duplicate pair that is equal
   * to one already stored.
   */
  private val estimators: Multimap[String, ModelMetadataExtractor] = Multimaps.synchronizedMultimap(HashMultimap.create[String, ModelMetadataExtractor]())

  def addExtractor(e:ModelMetadataExtractor):Unit = {
    estimators.put(e.modelClassName,e)
  }

  def addExtractor(extractorClassName:String):Unit = {
    val c = Class.forName(extractorClassName)
    // The class needs a public no-argument constructor. A failure while loading the configured
    // list breaks initialisation of Estimators.
    val e = c.newInstance().asInstanceOf[ModelMetadataExtractor]
    addExtractor(e)
  }

  // Register the extractors listed in the configuration
  damExtractors.map(e => addExtractor(e))

  /**
   * For example, (Map(a->1), "{x}") and (Map(a->2, b->3), "{y}") give (Map(a->2, b->3),
   * "[{x},{y}]") with a warning for a. The later value wins.
   */
  private def applyExtractors(m: Any, es:List[ModelMetadataExtractor]):(Map[String, Double], String) = {
    val (md, j) = es.map(e => e(m)).reduce[(Map[String, Double], String)]{ (mj1, mj2) =>
      (mj1._1.keys.toSet intersect mj2._1.keys.toSet).foreach(k => logger.warn("Key present in several estimators for "+m.getClass.getName+": "+k))
      (mj1._1 ++ mj2._1, mj1._2 + "," + mj2._2)
    }
    (md, "["+j+"]")
  }

  /**
   * Only the exact runtime class name matches, so subclasses get nothing. The lock guards the live
   * view that get returns while it is copied.
   */
  def apply(ml: Any): Option[((Map[String, Double], String))] = estimators.synchronized({
    estimators.get(ml.getClass.getName).toList match {
      case Nil => None
      case x:List[ModelMetadataExtractor] => Some(applyExtractors(ml,x))
    }
  })
}
