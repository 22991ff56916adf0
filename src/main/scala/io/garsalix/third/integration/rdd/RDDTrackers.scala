/*
 * Records which DTO type, with its Encoder, lies behind RDD-based text reads and writes, so that
 * lineage tooling can see a schema for them. Implicit wrappers carry each chain of calls. Reading
 * text, mapping to a DTO and marking it as input registers the DTO RDD under its qualified input
 * paths. Marking a DTO RDD as output, mapping it to a serialized form and saving it registers the
 * DTO RDD under the output path, then replays a fake save plan to the Spark listener. All entries
 * go into one shared, synchronized map keyed by direction and qualified path, and input lookups
 * can rebuild a DataFrame or an analyzed plan from the stored RDD and encoder.
 */
package io.garsalix.third.integration.rdd

import io.garsalix.third.integration.HDFSPathQualifierWithFallback
import io.garsalix.third.integration.spline.DamLogging
import org.apache.hadoop.io.compress.CompressionCodec
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.{Dataset, Encoder, Row, SQLContext, SparkSession}
import org.apache.spark.sql.dam.{DamFakeInMemDatasource, DamSparkHacks}
import org.apache.spark.sql.garsalix.SparkLineageUtil
import org.apache.spark.sql.types.StructType

import scala.reflect.ClassTag
import scala.util.Try

/**
 * Tags registry keys so that input and output registrations for the same path stay separate.
 */
object RddDatasourceType extends Enumeration {
  val Input = Value
  val Output = Value
}

import RddDatasourceType._

/**
 * Holds the DTO RDD together with its Encoder and ClassTag, which is all that rddToDataframe needs
 * to rebuild a DataFrame later; toString shows only the runtime class.
 */
case class DamCsvSchemaInfo[T](
                                outputDtoRdd: RDD[T],
                                encoder: Encoder[T],
                                outputDtoClassTag: ClassTag[T]) {
  override def toString: String = {
    outputDtoClassTag.runtimeClass.toString
  }
}

object RDDTrackers extends DamLogging {

  /**
   * Keys are (direction, qualified path), and registering the same key again replaces the entry.
   * Writes hold the object lock, and each one swaps in a new immutable map.
   */
  @transient
  private var damSchemaCache: Map[(RddDatasourceType.Value, String), DamCsvSchemaInfo[_]] = Map.empty

  /**
   * Each call builds a new qualifier from the context's Hadoop configuration, so keys are stored
   * and looked up in the same qualified form.
   */
  def getQualifiedPath(sparkContext: SparkContext, path: String): String = {
    val pathQualifier = new HDFSPathQualifierWithFallback(sparkContext.hadoopConfiguration)
    pathQualifier.qualify(path)
  }

  def clearSchemasCache(): Unit = synchronized {
    damSchemaCache = Map.empty
  }

  def addSchema(dsType: RddDatasourceType.Value, path: String, schema: DamCsvSchemaInfo[_]): Unit = synchronized {
    damSchemaCache += (dsType, path) -> schema
  }

  /**
   * Reads without the lock; it returns whichever immutable map was current at that moment.
   */
  def listSchemas: Map[(RddDatasourceType.Value, String), DamCsvSchemaInfo[_]] = damSchemaCache

  /**
   * Output entries are ignored. If Input paths /data and /data/a are registered and the query
   * qualifies to /data/a/part-0, neither matches exactly, both are prefixes, and the longer one,
   * /data/a, wins. The prefix test works on strings, not path segments. If nothing matches, the
   * result is None.
   */
  def getInputInfo(path: String)(implicit sc: SparkContext): Option[DamCsvSchemaInfo[_]] =
    synchronized {
      val qPath = getQualifiedPath(sc, path)
      damLogInfo(s"Trying to get input schema for ${path}, qualified path = ${qPath}, existing input path keys: ${damSchemaCache.keySet}")
      // exact match first, otherwise the longest registered input path that prefixes the qualified path
      damSchemaCache.get((Input, qPath))
        .orElse(
          damSchemaCache.filterKeys( { case (dsType, registeredPath) => dsType == Input && qPath.startsWith(registeredPath) } )
          .toSeq
          .sortBy {case ((_, registeredPath), _) => - registeredPath.size}
          .map(_._2)
          .headOption
        )
  }

  /**
   * The schema comes from the stored encoder, so no Spark job runs.
   */
  def getInputRDDSchema(path: String)(implicit sc: SparkContext): Option[StructType] = synchronized {
    getInputInfo(path).map(_.encoder.schema)
  }

  /**
   * The SQLContext's SparkContext is used to qualify the path before the lookup.
   */
  def getInputRddDataframe(path: String, sqlContext: SQLContext): Option[Dataset[Row]] = {
    getInputInfo(path)(sqlContext.sparkContext)
      .map(rddToDataframe(_, sqlContext))
  }

  def getInputRddPlan(path: String, sqlContext: SQLContext): Option[LogicalPlan] = {
    getInputRddDataframe(path, sqlContext).map(_.queryExecution.analyzed)
  }

  /**
   * Each show(2) runs a job. It is wrapped in Try, so one failing dataset does not stop the report
   * for the rest.
   */
  def debugSchemasReport(sqlContext: SQLContext): Unit = {
    listSchemas.foreach { case (key, datasetInfo) =>
      val dataset = rddToDataframe(datasetInfo, sqlContext)
      println(s"some dataset data for DS [$key]:")
      Try(dataset.show(2))
    }
  }

  /**
   * The local implicit supplies the Encoder that toDS needs for the generic T, using the encoder
   * stored at registration.
   */
  def rddToDataframe[T](datasetInfo: DamCsvSchemaInfo[T], sqlContext: SQLContext): Dataset[Row] = {

    def applyClassTag[T](rdd: RDD[T], encoder: Encoder[T]): Dataset[T] = {
      import sqlContext.implicits._

      implicit val enc = encoder
      rdd.toDS()
    }

    val dataset = applyClassTag(datasetInfo.outputDtoRdd, datasetInfo.encoder)
    dataset.toDF()
  }

  def printSchemas: Unit = {
    println(damSchemaCache.mapValues(_.outputDtoClassTag.toString()))
  }


  object Implicit {

    implicit class SparkContextWrapper(sc: SparkContext) {
      /**
       * Uses the same defaults as textFile and keeps the raw path for use as a fallback when the
       * input is marked.
       */
      def garsalixReadTextFile(path: String, minPartitions: Int = sc.defaultMinPartitions): GarsalixCsvInputStringRddDtoToDtoWrapper[String] = {
        new GarsalixCsvInputStringRddDtoToDtoWrapper(sc.textFile(path, minPartitions), path)
      }
    }

    /**
     * The ClassTag and Encoder must be available where the RDD is marked, because they are
     * captured into the schema info.
     */
    implicit class DatasourceSchemaMarkers[T: ClassTag : Encoder](rdd: RDD[T]) {
      def garsalixMarkCsvOutputSchema(): GarsalixCsvRddDtoToTextWriteWrapper[T] = new GarsalixCsvRddDtoToTextWriteWrapper[T](rdd)
    }
  }

  // #############################################
  // # Output
  // # CSV DTO RDD => Serialized RDD => text file
  class GarsalixCsvRddDtoToTextWriteWrapper[DtoT](rdd: RDD[DtoT])(implicit dtoEnc: Encoder[DtoT], dtoClassTag: ClassTag[DtoT]) {
    /**
     * The schema info wraps the DTO RDD from before the transform, so the registry holds DTO rows
     * rather than serialized ones.
     */
    def mapPartitions[SerT: ClassTag](f: Iterator[DtoT] => Iterator[SerT], preservesPartitioning: Boolean = false): GarsalixCsvRddWriteWrapper[DtoT, SerT] = {
      new GarsalixCsvRddWriteWrapper[DtoT, SerT](
        rdd.mapPartitions(f, preservesPartitioning),
        dtoSchema
      )
    }

    def map[SerT: ClassTag](f: DtoT => SerT): GarsalixCsvRddWriteWrapper[DtoT, SerT] = {
      new GarsalixCsvRddWriteWrapper[DtoT, SerT](
        rdd.map(f),
        dtoSchema
      )
    }

    private def dtoSchema = DamCsvSchemaInfo[DtoT](rdd, implicitly[Encoder[DtoT]], implicitly[ClassTag[DtoT]])
  }

  class GarsalixCsvRddWriteWrapper[DtoT: ClassTag : Encoder, SerializedT](
                                                                        serRdd: RDD[SerializedT],
                                                                        schemaInfo: DamCsvSchemaInfo[DtoT]
                                                                      ) {

    /**
     * The write runs first, so nothing is registered if saveAsTextFile throws. garsalixSaveAsTextFile
     * drops the Try result, so a tracking failure never fails the save.
     */
    def garsalixSaveAsTextFile(path: String): Unit = {
      serRdd.saveAsTextFile(path)
      _trackSave(path)
    }

    /**
     * Registration happens outside the Try, so an error there is thrown to the caller. Errors
     * while building the session, the DataFrame, the plan or the listener call are only captured.
     * getOrCreate reuses an existing session when there is one.
     */
    def _trackSave(path: String, format: String = "text file"): Try[Unit] = {

      val qualifiedPath: String = RDDTrackers.getQualifiedPath(serRdd.sparkContext, path)
      addSchema(Output, qualifiedPath, schemaInfo)

      Try {
        val spark = SparkSession
          .builder()
          .config(serRdd.sparkContext.getConf)
          .getOrCreate()

        val outDs = rddToDataframe(schemaInfo, spark.sqlContext)

        // Fake plan to get stats etc from the listener!
        val fakeSavePlan = DamFakeInMemDatasource.createFakeInMemSaveCommand(outDs, qualifiedPath, format)

        val fakeSaveQe = outDs.sparkSession.sessionState.executePlan(fakeSavePlan)

        DamSparkHacks.callSparkListenerOnSuccess("save",fakeSaveQe)
      }
    }

    /**
     * A compressed variant that follows the same order: write first, then track.
     */
    def saveAsTextFile(path: String, codec: Class[_ <: CompressionCodec]): Unit = {
      serRdd.saveAsTextFile(path, codec)
      _trackSave(path)
    }
  }

  // ##############################################################
  // # Input
  // # text file (single StringRDD column "value") => DTO RDD
  class GarsalixCsvInputStringRddDtoToDtoWrapper[T: ClassTag](textRdd: RDD[T], inputPath: String) {

    /**
     * The wrapper keeps the unmapped textRdd, because the input files are resolved from that RDD's
     * lineage.
     */
    def mapPartitions[U: ClassTag : Encoder](f: Iterator[T] => Iterator[U], preservesPartitioning: Boolean = false): GarsalixInputDtoRddSchemaAdderWrapper[U, T] = {
      val mapped = textRdd.mapPartitions(f, preservesPartitioning)
      new GarsalixInputDtoRddSchemaAdderWrapper(mapped, textRdd, inputPath)
    }

    def map[U: ClassTag : Encoder](f: T => U): GarsalixInputDtoRddSchemaAdderWrapper[U, T] = {
      val mapped = textRdd.map(f)
      new GarsalixInputDtoRddSchemaAdderWrapper(mapped, textRdd, inputPath)
    }
  }

  class GarsalixInputDtoRddSchemaAdderWrapper[T, O](
                                                  mappedRdd: RDD[T],
                                                  origRdd: RDD[O],
                                                  inputPath: String
                                                )(implicit mappedClassTag: ClassTag[T], origClassTag: ClassTag[O], encoder: Encoder[T]) {

    private def toSchema = DamCsvSchemaInfo[T](mappedRdd, implicitly[Encoder[T]], implicitly[ClassTag[T]])

    /**
     * Keeps only resolved entries whose flag is true, and any failure in resolution yields an
     * empty list. Each resulting path is qualified and registered with the same schema, and the
     * mapped RDD is returned so the chain can go on.
     */
    def garsalixMarkCsvInputSchema(): RDD[T] = {
      val resolvedInputPaths = Try(SparkLineageUtil.resolvedRDDInputs(origRdd).collect { case (x, true) => x })
        .toOption.toSeq.flatten

      // fall back to the path given by the user when no input could be resolved from the RDD lineage
      val paths = if (resolvedInputPaths.nonEmpty) resolvedInputPaths else Seq(inputPath)
      paths.map(getQualifiedPath(mappedRdd.sparkContext, _))
        .foreach(RDDTrackers.addSchema(RddDatasourceType.Input, _, toSchema))

      mappedRdd
    }
  }


}
