package io.garsalix.third.integration.spark.model

import java.nio.file.Files

import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.testutil.SparkWithDam
import org.apache.spark.ml.feature.VectorAssembler
import org.apache.spark.ml.regression.LinearRegression
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** activate after Spark ML classes have loaded (this JVM runs only this test) */
class DamModelPublisherLateActivationTest extends SparkWithDam {

  @Test
  def failedInjectionLeavesTrainingSavingAndWriteReportsWorking(): Unit = {
    val data = csv("train.csv", "x,y,label", "1,2,0", "2,1,0", "8,9,1", "9,8,1")
    val train = new VectorAssembler().setInputCols(Array("x", "y")).setOutputCol("features").transform(readCsv(data))
    DamModelPublisher.activate
    spark.track(Some(dam.uri), None, Nil)
    new LinearRegression().fit(train).write.save(dir.resolve("lr").toString)
    // The data directory of the saved model must exist, showing that the save went through.
    assertTrue(Files.isDirectory(dir.resolve("lr/data")))
    train.write.parquet(dir.resolve("out").toString)
    // The parquet write must still be reported, as a data source whose location ends in "out".
    eventually("the write's lineage")(dam.stored("datasources").exists(last(_, "pk.location") == "out"))
  }
}
