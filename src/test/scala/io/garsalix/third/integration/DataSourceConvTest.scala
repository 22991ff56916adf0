/*
 * Tests DataSourceConv.toDataSource with an implicit path qualifier, environment and physical
 * location. Name, logical name and format overrides registered for a location win over a Hive
 * mapping and the given format. A Hive mapping supplies the name for a local path. A model path is
 * percent-encoded and gets the model category.
 */
package io.garsalix.third.integration

import akka.actor.ActorSystem
import io.garsalix.dam.lineage.spark.lineage._
import io.garsalix.dam.model._
import io.garsalix.third.integration.DataSourceConv.toDataSource
import io.garsalix.third.integration.datasources.DatasourcePath._
import io.garsalix.third.integration.datasources.OverridenDatasourceInfo
import org.apache.commons.configuration.BaseConfiguration
import org.apache.hadoop.conf.Configuration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.concurrent.Await
import scala.concurrent.duration._

class DataSourceConvTest {
  private implicit val system: ActorSystem = ActorSystem("ds-conv-test")
  private implicit val qualifier: HDFSPathQualifierWithFallback = new HDFSPathQualifierWithFallback(new Configuration())
  private implicit val env: EnvironnementProvider = EnvironnementProvider.create(new BaseConfiguration, TestApiWrappers.offline().toBatchContainer)
  private implicit val location: PhysicalLocationRef = PhysicalLocationRef(None, Some(PhysicalLocationPK("Paris", "France")))

  @AfterEach def stop(): Unit = Await.ready(system.terminate(), 10.seconds)

  @Test def overridesRegisteredForTheLocationWin(): Unit = {
    val path = "in-memory-data://sales"
    DatasourceNameOverrides.addOverride(path, "Sales")
    DatasourceLogicalNameOverrides.addOverride(path, "finance")
    DatasourceFormatOverrides.addOverride(path, "virtual")
    val hive = Map(path -> OverridenDatasourceInfo("hive: db.sales", Some("hive: orc")))

    // The registered overrides give the name, format and category; the Hive entry and the csv
    // format are passed but do not show in the result.
    assertEquals(DataSource("Sales", Some("virtual"), Some(Seq("finance")), DataSourcePK(path, location)),
      toDataSource(path.toDsPath, hive, Some("csv")))
  }

  @Test def inputOverridesApplyToTheQualifiedSanitizedLocation(): Unit = {
    val hive = Map("/warehouse/t" -> OverridenDatasourceInfo("hive: db.t", None))
    // The location is qualified as file:/warehouse/t while the name comes from the Hive entry
    // keyed by the bare path; the format is the one given.
    assertEquals(DataSource("hive: db.t", Some("parquet"), None, DataSourcePK("file:/warehouse/t", location)),
      toDataSource("/warehouse/t".toDsPath, hive, Some("parquet")))

    val model = toDataSource("/data/part-*.csv?v=1".toDsPath, isModel = true)
    // The * becomes %2A and the ? becomes %3F, while = is kept.
    assertTrue(model.pk.location.endsWith("/data/part-%2A.csv%3Fv=1"), model.pk.location)
    assertEquals((model.pk.location, Some(Seq(DataSourceConv.ModelCategory))), (model.name, model.categories))
  }
}
