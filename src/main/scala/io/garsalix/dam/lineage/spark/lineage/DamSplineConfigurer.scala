/*
 * Adapts Spline's default configurer so lineage is harvested by DamLineageHarvesterFactory and
 * sent through DAMLineageDispatcher, both built from the same configuration and Spark session.
 */
package io.garsalix.dam.lineage.spark.lineage

import org.apache.spark.sql.SparkSession
import org.apache.commons.configuration._
import za.co.absa.spline.harvester.conf.DefaultSplineConfigurer
import io.garsalix.third.integration.spline.utils.spline.DamQueryExecutionEventHandler
import io.garsalix.third.integration.spline.{DAMLineageDispatcher, DamLineageHarvesterFactory}

class DamSplineConfigurer(conf: Configuration, sparkSession: SparkSession) extends DefaultSplineConfigurer(sparkSession, conf){
  private lazy val damHarvesterFactory = new DamLineageHarvesterFactory(sparkSession, splineMode, ignoredWriteDetectionStrategy, userExtraMetadataProvider)

  override lazy val lineageDispatcher = new DAMLineageDispatcher(conf, sparkSession)

  /**
   * This is a def, so each call builds a new handler; every handler shares the one lazily built
   * harvester factory and the one lazily built dispatcher.
   */
  override def queryExecutionEventHandler: DamQueryExecutionEventHandler =
    new DamQueryExecutionEventHandler(damHarvesterFactory, lineageDispatcher, sparkSession)
}
