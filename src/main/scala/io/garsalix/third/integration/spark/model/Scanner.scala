/*
 * Scans the org.apache.spark.ml package once, when this object is first used, and keeps three sets
 * of class names: subclasses of MLWriter, implementers of MLWritable and subclasses of Predictor.
 * Each set is logged at debug level and feeds the injection in DamModelPublisher.
 */
package io.garsalix.third.integration.spark.model

import io.github.lukehutch.fastclasspathscanner.FastClasspathScanner
import com.typesafe.scalalogging.LazyLogging

import scala.collection.JavaConversions._

object ScannerUtil extends LazyLogging {

  val scanner = new FastClasspathScanner("org.apache.spark.ml").ignoreMethodVisibility
  val scanned = scanner.scan

  val sparkMlWriters = {
    // toSet turns the Java list into a Scala set and drops any repeated names.
    val impls = scanned.getNamesOfSubclassesOf("org.apache.spark.ml.util.MLWriter").toSet

    logger.debug("Implementations of MLWriter")
    impls.foreach(logger.debug(_))

    impls
  }

  val sparkMlWritables = {
    val impls = scanned.getNamesOfClassesImplementing("org.apache.spark.ml.util.MLWritable").toSet

    logger.debug("Implementations of MLWritable")
    impls.foreach(logger.debug(_))

    impls
  }

  val sparkPredictors = {
    val impls = scanned.getNamesOfSubclassesOf("org.apache.spark.ml.Predictor").toSet

    logger.debug("Implementations of Predictor")
    impls.foreach(logger.debug(_))

    impls
  }

}
