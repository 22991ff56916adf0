package example

import java.nio.file.{Files, Path}

import io.garsalix.dam.lineage.spark.lineage.ConfKeys
import io.garsalix.dam.lineage.spark.lineage.Implicits._
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.col

/**
 * The README's short example: a small Spark job tracked by the collector, reported to the DAM at
 * args(0) (default http://localhost:8080).
 */
object TrackingExample {
  def main(args: Array[String]): Unit = {
    val damUrl = args.headOption.getOrElse("http://localhost:8080")
    val spark = SparkSession.builder().appName("tracking-example").master("local[1]")
      .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "1").getOrCreate()
    spark.track(Some(damUrl), None, Seq(ConfKeys.User -> "example-user", ConfKeys.Projects -> "examples"))

    val dir = Files.createTempDirectory("tracking-example")
    def csv(name: String, content: String): Path = Files.write(dir.resolve(name), content.getBytes)
    val customers = csv("customers.csv", "id,name,country\n1,ann,FR\n2,bob,BE\n3,cid,FR\n")
    val orders = csv("orders.csv", "order_id,customer_id,amount\n10,1,20.5\n11,2,8.0\n12,3,42.0\n13,1,3.5\n")
    def read(p: Path) = spark.read.option("header", "true").option("inferSchema", "true").csv(p.toString)

    read(orders).join(read(customers), col("customer_id") === col("id"))
      .filter(col("country") === "FR")
      .withColumn("amount_with_vat", col("amount") * 1.2)
      .select("order_id", "name", "amount_with_vat")
      .write.mode("overwrite").parquet(dir.resolve("fr_orders").toString)

    // The lineage and data statistics are computed and sent in the background, with Spark.
    Thread.sleep(15000)
    spark.stop()
  }
}
