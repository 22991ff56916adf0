/*
 * Attaches one rolling debug-log file appender to the log4j root logger, reaching log4j by
 * reflection on the slf4j loggers of Spark and of this code. addDamDebugFileLogger builds the
 * appender, then hands it to addAppender for Spark's internal logger (only when capturing Spark
 * logs) and for the Slf4JLoggingHacks logger.
 */
package io.garsalix.third.integration.logging

import org.apache.log4j.varia.{DenyAllFilter, StringMatchFilter}
import org.apache.log4j.{Level, RollingFileAppender, TTCCLayout, WriterAppender}
import org.apache.spark.sql.SparkSession
import org.slf4s.Logging

object SparkLog4jHacks {

  import Slf4JLoggingHacks._

  /**
   * Calls SparkSession's private log method by reflection; yields None when the logger's class
   * name is not one of those checked or no log4j logger can be pulled from it.
   */
  def internalSparkLog4JLogger(spark: SparkSession): Option[org.apache.log4j.Logger] = {
    // spark.log is private...
    val logMethod = spark.getClass.getDeclaredMethod("log")
    logMethod.setAccessible(true)
    logMethod.invoke(spark) match {
      // the slf4j logger is expected to wrap a log4j logger in its private `logger` field
      case o: Any if o.getClass.getName == s"org.slf4j.impl.Log4jLoggerAdapter" || o.getClass.getName == "org.slf4j.Logger" => {
        println(s"DAM: spark.log is ${o.getClass}")
        getInternalLog4JLogger(o.asInstanceOf[ {
          def logger: org.apache.log4j.Logger
        }])
      }
      case other => {
        println(s"DAM: spark.log expected to be org.slf4j.Logger or org.slf4j.impl.Log4jLoggerAdapter, but is: ${other.getClass}")
        None
      }
    }
  }

  val bufferedIO = false
  var isFileAppenderAdded = false

  /**
   * The flag stays true after the first call, so later calls with other file names or levels do
   * nothing.
   */
  def addDamDebugFileLogger(spark: SparkSession, fileName: String, maxFileSize: String = "100MB", newLevel: Level = Level.INFO, captureSparkLogs: Boolean): Unit = {
    synchronized {
      if (!isFileAppenderAdded) {
        val fAppender = createFileAppender(maxFileSize, fileName, newLevel, captureSparkLogs)

        if (captureSparkLogs) {
          // Spark's logger is passed updateRootLoggerLevel false, so its level is never changed
          // here.
          addAppender(internalSparkLog4JLogger(spark), newLevel, fAppender, false)
        }

        addAppender(getSlf4jInternalLogger, newLevel, fAppender, true)
        isFileAppenderAdded = true
      }
    }
  }

  private def createFileAppender(maxFileSize: String, fileName: String, newLevel: Level, captureSparkLogs: Boolean) = {
    val fAppender = new RollingFileAppender()
    fAppender.setMaxFileSize(maxFileSize)
    // append is false, so an existing file at fileName is truncated.
    fAppender.setFile(fileName, false, bufferedIO, 8 * 1024)
    fAppender.setThreshold(newLevel)
    fAppender.activateOptions()
    fAppender.setLayout(new TTCCLayout("ISO8601"))
    fAppender.setName("dam-debug-log-file")

    val damFilter = new StringMatchFilter()
    damFilter.setStringToMatch("DAM:")
    val garsalixFilter = new StringMatchFilter()
    garsalixFilter.setStringToMatch("garsalix")
    val splineFilter = new StringMatchFilter()
    splineFilter.setStringToMatch("spline")

    // Each match filter accepts a message containing its string, and anything else reaches
    // DenyAllFilter and is dropped; when capturing Spark logs, only the threshold applies.
    if (!captureSparkLogs) {
      fAppender.addFilter(damFilter)
      fAppender.addFilter(garsalixFilter)
      fAppender.addFilter(splineFilter)

      // deny all other
      fAppender.addFilter(new DenyAllFilter())
    }
    fAppender
  }

}

object Slf4JLoggingHacks extends Logging {

  def addAppender(maybeInternalLogger: Option[org.apache.log4j.Logger], newLevel: Level, fAppender: WriterAppender, updateRootLoggerLevel: Boolean): Unit = {

    scala.util.Try {
      synchronized {
        maybeInternalLogger.foreach(internalLogger => {
          // enrich the existing appenders with the debug file appender
          val rootLogger =internalLogger.getLoggerRepository.getRootLogger
          rootLogger.addAppender(fAppender)

          val currentLevel = rootLogger.getLevel
          // Example: root at DEBUG with newLevel INFO sets this logger to INFO; root at WARN
          // leaves it unchanged; a null root level skips the change.
          if (updateRootLoggerLevel && currentLevel != null && newLevel.isGreaterOrEqual(currentLevel)) {
            internalLogger.setLevel(newLevel)
          }

        })
      }
    }.recover {
      case scala.util.control.NonFatal(ex) =>
        println("Error while trying to add Dam debug to file logger", ex)
        ex.printStackTrace()
    }

  }

  def getSlf4jInternalLogger: Option[org.apache.log4j.Logger] = {
    getInternalLog4JLogger(log.underlying)
  }

  def getInternalLog4JLogger(slfLogger: AnyRef): Option[org.apache.log4j.Logger] = {
    // it's likely to be `org.slf4j.impl.Log4jLoggerAdapter` implementation,
    // which keeps the log4j logger in a private `logger` field

    scala.util.Try {
      // A missing field or a non-log4j value throws here or in require, and Try turns that into
      // None.
      val loggerInF = slfLogger.getClass.getDeclaredField("logger")
      loggerInF.setAccessible(true)
      val loggerIn = loggerInF.get(slfLogger)
      require(loggerIn.isInstanceOf[org.apache.log4j.Logger], s"spark.log.logger expected to be org.apache.log4j.Logger but is: ${loggerIn.getClass}")
      loggerIn.asInstanceOf[org.apache.log4j.Logger]
    }.toOption

  }

}
