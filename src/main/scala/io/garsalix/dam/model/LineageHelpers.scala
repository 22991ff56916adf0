package io.garsalix.dam.model

import org.slf4j.{Logger, LoggerFactory}

import scala.concurrent.{ExecutionContext, Future}
import io.garsalix.dam.model.ModelHelpers._

object Aliases {
  // in the future keep line nb?
  type FieldName = String

  type MappingEntry = (DataCatalogEntry, FieldName)
  /**
    * For a given input-output dataset pair (tupple key),
    * return a mapping for the fields (tupple value)
    * For an output field, there can be multiple corresponding input fields
    * for an input field there can be multiple output field description
    * Also for performance no need to return input entries with no mapping entries,
    * e.g.
    * A -> 1 => B -> 1
    * A -> 2 => C -> 1
    *        => B -> 1
    *           C -> 1
    *           C -> 2
    * will be returned as Map(A->1 : [B->1], (A->2 : [C->1,B->1], C->2]))
    */
  type ProcessCatalogMapping = PartialFunction[(DataCatalogEntry, DataCatalogEntry), Map[MappingEntry, Set[MappingEntry]]]
}
import Aliases._

/**
  * Traits for different approach for the mapping.
  * TODO more examples/help
  */
trait ProcessCatatalogEntry {
  def mapping: ProcessCatalogMapping
}
case object DirectProcessCatatalogEntry extends ProcessCatatalogEntry {
  override val mapping: ProcessCatalogMapping = ProcessCatalogMappings.direct
}
case object FullProcessCatatalogEntry extends ProcessCatatalogEntry {
  override val mapping: ProcessCatalogMapping = ProcessCatalogMappings.full
}
object ProcessCatatalogEntry {
  def apply(m: ProcessCatalogMapping) = new ProcessCatatalogEntry {
    override val mapping: ProcessCatalogMapping = m
  }
}
object ProcessCatalogMappings {
  private val logger: Logger = LoggerFactory.getLogger(ProcessCatalogMappings.getClass)
  /**
   * The pattern matches any pair, so isDefinedAt is always true for direct and full.
   */
  val direct: ProcessCatalogMapping = {
    case (i, o) =>
      o.fields.map(ofd =>
        (o, ofd.name) -> {
          i.fields
            /* take input fields with the same name */
            .filter(_.name == ofd.name).take(1)
            .map(fd => (i, fd.name)).toSet
        }
      )
        /* remove output fields for which there is no mapping */
        .filter{ case (k,v) => v.nonEmpty }
        .toMap
  }
  /**
   * Every output field maps to every input field, e.g. 3 outputs and 4 inputs give 12 links; an
   * input with no fields gives empty sets, which are kept.
   */
  val full: ProcessCatalogMapping = {
    case (i, o) =>
      o.fields.map(ofd =>
        (o, ofd.name) -> (
          i.fields.map(ifd => (i, ifd.name)).toSet
          )
      ).toMap
  }
}

/**
  * This class define a lineage at the process level,
  * i.e. the mapping between data sources but lineage information
  * is only within a same logical data source (superseded by run)
  */
case class LineageDef(process: Process,
                      title: String,
                      inputs: Seq[DataCatalogEntry],
                      outputs: Seq[DataCatalogEntry],
                      mappers: Seq[ProcessCatatalogEntry],
                      operationLogic: Option[String] = Some("REPLACE"),
                      enableCompactForm: Boolean= false)(implicit ec: ExecutionContext) {

  private val logger: Logger = LoggerFactory.getLogger(getClass)

  def now = System.currentTimeMillis()

  // TODO: check all mappings key, i input and output DataCatalog are part of inputs and outputs
  // TODO: order inputs and outputs to make the definition order independent?

  // TODO add automatically operation returning a rawDataStats to compute stats
  // TODO how to define a within process depency, e.g. :
  // - on internal datasources
  // - on rawdatasource (to avoid)
  private def compactIfEnabled[T <: io.swagger.client.core.ApiModel[T]](o: T): T =
    // Every model object sent out goes through this, so compaction is switched by one flag.
    if(enableCompactForm) o.compact else o

  lazy val damInputs: (Seq[DataSource], Seq[Schema]) = inputs.map(x => (compactIfEnabled(x.damDataSource), compactIfEnabled(x.damSchema))).toSeq.unzip
  lazy val damOutputs: (Seq[DataSource], Seq[Schema]) = outputs.map(x => (compactIfEnabled(x.damDataSource),compactIfEnabled(x.damSchema))).toSeq.unzip

  /**
    * Future of Dam Lineage
    */
  lazy val damProcessLineage: Future[ProcessLineage] = Future {
    val gStart = now
    logger.debug(s"Creating lineage (enable TRACE to see values) " +
      s"of inputs-size=${inputs.size}, outputs-size=${outputs.size}, mappers-size=${mappers.size}, at=${gStart}")
    // TODO par with future?
    val deps = inputs.flatMap(i => outputs.map(o => {
      val cStart = now
      logger.debug(s"Creating mapping definition started at=${cStart}")
      logger.trace(s"Mapping input-output. input=${i}, output=${o}")
      // first check if there is a definition for input output
      val definedMappers = mappers.filter{ f =>
        logger.debug(s"Is Mapping defined input-output mapping=${f}")
        val b = f.mapping.isDefinedAt(i, o)
        logger.debug(s"Is Mapping defined input-output mapping-result=${b}")
        b
      }
      // use case when rule does not apply,
      // - no mapper
      // - all mappers applied
      // - when a mapper is defined for input/output
      logger.trace(s"Defined mappers. defined-mappers=${definedMappers}")
      val results = definedMappers.map(_.mapping(i, o)
        // keep only the field names of the mapping entries
        .toList.map{ case(fr, to) => fr._2 -> to.unzip._2 })
      logger.trace(s"Mapped input-output. results=${results}")
      val fieldMapping: List[(FieldName, Set[FieldName])] =
        // A pair for which no mapper is defined gets an empty mapping.
        results.reduceOption{ (m1, m2) =>
          // Merges mapper results by key field name and unions the targets, e.g. [(a,{x})] and
          // [(a,{y}),(b,{x})] give a->{x,y}, b->{x}; key order is not kept.
          (m1 ++ m2).groupBy{case(fr,to) => fr}.mapValues(_.map(_._2).flatten.toSet).toList
        }.getOrElse(Nil)
      logger.debug(s"Mapped results input-output. mapping-size=${fieldMapping.size}, total-size=${fieldMapping.size + fieldMapping.map(_._2.size).sum}")
      logger.trace(s"Mapped results input-output. results=${fieldMapping}")
      val sldd = SchemaLineageDependencyDef(compactIfEnabled(i.damSchemaRef),
        compactIfEnabled(o.damSchemaRef),
        Some(fieldMapping.toMap.mapValues(x => x.toSeq).toMap), None)
      logger.debug(s"Time to create 1 mapping dependency, time=${now - cStart}ms")
      sldd
    }))

    val plpk = ProcessLineagePK(compactIfEnabled(process.toRef),
      deps.toSeq)

    val processLineage = ProcessLineage(s"${process.pk.qualifiedName}/$title", operationLogic, plpk)
    logger.debug(s"Time to create 1 lineage with dependency-size=${deps.size}, time=${now - gStart}ms")
    processLineage
  }
  /**
   * Lazy futures run once and are shared by every runIn call.
   */
  lazy val damProcessLineageRef: Future[ProcessLineageRef] = damProcessLineage.map(d => compactIfEnabled(d.toRef))

  /**
    * Entities defined by this lineage
    */
  lazy val damBatch: Future[BatchEntityReport] =
    damProcessLineage.map{ d =>
      import BatchHelpers._
      fromProxy(newBatch()
        .addDataSourceSeq(damInputs._1)
        .addSchemaSeq(damInputs._2)
        .addDataSourceSeq(damOutputs._1)
        .addSchemaSeq(damOutputs._2)
        .addProcessLineage(d)
        )
    }

  def runIn(processRunRef: ProcessRunRef,
            at: Long = System.currentTimeMillis(),
            includeDefinitions: Boolean = true): Future[BatchEntityReport] = {
    for {
      dr <- damProcessLineageRef
      b <- damBatch
    } yield {
      val lineageRun = LineageRun(LineageRunPK(compactIfEnabled(processRunRef), compactIfEnabled(dr), at))
      import BatchHelpers._
      val batch =
        // Without definitions the batch carries only the lineage run.
        if(includeDefinitions){b.proxy()} else newBatch()
      batch.addLineageRun(compactIfEnabled(lineageRun))
      compactIfEnabled(fromProxy(batch))
    }
  }
}
