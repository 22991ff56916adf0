/*
 * Finds the data sources behind a DataFrame, Dataset, QueryExecution, LogicalPlan, RDD or JDBC
 * relation, together with the column schemas of those sources. Plans are walked down to their
 * leaves. findSources turns each leaf into (name, flag) pairs, where true marks a resolved path or
 * table and false a diagnostic message. rewind turns each leaf into the relation or RDD behind it,
 * which resolveInputSchemas then maps to attributes. RDDs are followed through their dependencies
 * to root RDDs and classified by their first partition. customInputsResolver is consulted before
 * the built-in cases, and many Spark internals are read by reflection through getF.
 */
package org.apache.spark.sql.garsalix

import io.garsalix.third.integration.rdd.RDDTrackers
import io.garsalix.util.lineage.{DataFrameLineageService, SpecificCases}
import org.apache.spark.sql.dam.{DamFakeInMemDatasource, H2oDataFrame}
import org.apache.hadoop.io.Writable
import org.apache.hadoop.mapred.FileSplit
import org.apache.parquet.hadoop.ParquetInputSplit
import org.apache.spark.rdd.{HadoopPartition, RDD}
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.datasources._
import org.apache.spark.sql.execution.datasources.jdbc.{JDBCOptions, JDBCRelation}
import org.apache.spark.sql.execution.{ExternalRDD, LogicalRDD, QueryExecution}
import org.apache.spark.sql.sources.TableScan
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, _}
import org.slf4s.Logging

import scala.util.Try

object SparkLineageUtil extends SpecificCases with Logging {

  /**
   * Prefix for H2O inputs known only by frame key; for example the key "f1" is reported as
   * "unknown-h2o-frame-id:f1".
   */
  val H2O_FRAMEID_PREFIX = "unknown-h2o-frame-id:"

  val defaultInputsResolver: CustomSparkInputResolver = HiveInputResolver_2_2_1
  /**
   * Mutable, and read by findSource, rewingSource and resolveInputSchemas on every call, so
   * installing another resolver affects only resolutions made afterwards.
   */
  var customInputsResolver: CustomSparkInputResolver = defaultInputsResolver orElse EmptyCustomSparkInputResolver

  /**
   * Lists the field names declared on the runtime class, which are the only names getF can find.
   */
  def reflectGetClassFields(o: Any): Seq[String] = {
    o.getClass.getDeclaredFields.toSeq.map(_.getName)
  }

  /**
   * getDeclaredFields sees only fields declared by the runtime class itself, not inherited ones. A
   * missing name raises IllegalStateException listing the available fields. The cast to T is
   * unchecked, so a wrong type shows up only where the value is used.
   */
  def getF[T](o: Any, f: String): T = {
    val field = o.getClass.getDeclaredFields.find(_.getName == f)
      .getOrElse({
        val message: String =
          s"field ${f} do not exist.\navailable fields: ${o.getClass.getDeclaredFields.map(_.getName).toSeq.toString}"
        throw new IllegalStateException(message)
      })
    field.setAccessible(true)
    field.get(o).asInstanceOf[T]
  }

  /**
    * find inputs from RDD dependencies recursively
    * hopefully the RDD hierarchy is not to crazy
    */
  def findInputs(rdd: RDD[_], acc: Seq[RDD[_]] = Nil): Seq[RDD[_]] = {
    log.debug(
      s"""Executing: findInputs with
                 |- rdd: $rdd
                 |- acc: $acc""".stripMargin)
    // An RDD with no dependencies is a root and is returned; otherwise every parent branch is
    // explored. A union of two file RDDs gives two roots, and a parent reached by two paths
    // appears twice, which resolveInputs removes with distinct.
    rdd.dependencies match {
      case Nil => rdd +: acc
      case deps => deps.flatMap(d => findInputs(d.rdd, acc))
    }
  }

  /**
    * Given any object, try to resolve data inputs that were/are used to build this object (DataFrame, RDD, etc)
    *
    * @param x - any object to find inputs for
    */
  def resolveInputs(x: Any): Seq[(String, Boolean)] = {
    log.debug(
      s"""Executing: resolveInputs with
                 |- any: $x""".stripMargin)
    // Each supported type ends in either the RDD path or the logical plan path, and results are
    // de-duplicated here. Any other type raises IllegalArgumentException.
    x match {
      case rdd: RDD[_] => resolvedRDDInputs(rdd).distinct
      case df: DataFrame => resolvedDFInputs(df).distinct
      case ds: Dataset[_] => resolvedDFInputs(ds.toDF()).distinct
      case qe: QueryExecution => resolvedQEInputs(qe).distinct
      case lp: LogicalPlan => resolvedLPInputs(lp).distinct
      case relation: JDBCRelation =>
        val jdbcProps = relation.jdbcOptions.asProperties

        // The table name is preferred over the query text. With url "jdbc:db" and table "t" the
        // entry is "jdbc:db:jdbc table:t"; with neither property set it is
        // "jdbc:db:unknown-jdbc-relation".
        val tableOrQuery =
          maybeResolveJdbcTable(jdbcProps)
            .orElse(maybeResolveJdbcQuery(jdbcProps))
            .getOrElse("unknown-jdbc-relation")
        val uri = relation.jdbcOptions.url
        Seq((uri + ":" + tableOrQuery) -> true)
      case x => throw new IllegalArgumentException(
        s"$x (${x.getClass.getName}) must be an instance of one of DataFrame, RDD, QueryExecution, LogicalPlan")
    }
  }

  def maybeResolveJdbcTable(jdbcProps: java.util.Properties) = {
    // Try and Option together turn both a failing lookup and an absent property into None.
    Try(Option(jdbcProps.getProperty(JDBCOptions.JDBC_TABLE_NAME)).map("jdbc table:" + _))
      .toOption.flatten
  }

  def maybeResolveJdbcQuery(jdbcProps: java.util.Properties): Option[String] = {
    Try(Option(jdbcProps.getProperty(JDBCOptions.JDBC_QUERY_STRING)).map("jdbc query:" + _))
      .toOption.flatten
  }

  def resolvedInputs(x: Any): Seq[(String, Boolean)] = {
    resolveInputs(x)
  }

  def resolvedRDDInputs(rdd: RDD[_]): Seq[(String, Boolean)] = {
    log.debug(
      s"""Executing: resolvedRDDInputs with
                 |- rdd: $rdd""".stripMargin)
    rdd match {
      // H2O-backed RDDs are reported by frame key instead of walking their dependencies.
      case _ if H2oDataFrame.matches(rdd) => {
        resolveUnknownH2oRddInputs(rdd)
      }
      case _ => {
        findInputs(rdd).flatMap { input =>
          log.debug(
            s"""Executing: resolvedRDDInputs -> resolving input
                   |- input: $input
                   |- partition: ${input.partitions.headOption}""".stripMargin)
          try {
            // Only the first partition decides how the whole input is read. An input with no
            // partitions yields a false diagnostic entry.
            input.partitions.headOption match {
              case None => {
                Seq(("No partitions in " + input + "...") -> false)
              }
              // The exact class-name check keeps subclasses of HadoopPartition out of this case.
              case Some(p: HadoopPartition) if p.getClass.getName == "org.apache.spark.rdd.HadoopPartition" => {
                try {
                  val path = p.inputSplit.value.asInstanceOf[FileSplit].getPath

                  // files named like "part-00000" are reported by their parent directory
                  val partRegEx = "^part-\\d+$".r
                  // "/data/out/part-00001" is reported as "/data/out", while
                  // "/data/out/events.json" stays as it is.
                  val parent = path.getName match {
                    case partRegEx() => path.getParent
                    case _ => path
                  }
                  Seq(parent.toString -> true)
                }
                catch {
                  // A split that is not a FileSplit is logged and yields no entry at all, not even
                  // a false one.
                  case cce: ClassCastException => {
                    log.warn("Unresolved input: " + p + " (class: " + p.getClass.getName + ")")
                    Seq.empty
                  }
                }
              }
              // Matched by class name and read through getF, so no compile-time reference to that
              // partition class is needed.
              case Some(p) if p.getClass.getName == "org.apache.spark.rdd.SqlNewHadoopPartition" => {
                val hadoopSplit = getF[org.apache.spark.SerializableWritable[_ <: Writable]](p, "serializableHadoopSplit")
                hadoopSplit.value match {
                  case parquetSplit: ParquetInputSplit => {
                    // This is a parquet directory input
                    Seq(parquetSplit.getPath.getParent.toString -> true)
                  }
                  case writable => {
                    Seq(("Unknown serializableHadoopSplit (" + writable + ") in " + input) -> false)
                  }
                }
              }
              case Some(p: FilePartition) => {
                // Unlike the other cases, this reads every partition and lists each distinct file
                // path. Every partition is cast to FilePartition, and a failing cast is caught
                // below.
                val files: Seq[String] = input.partitions.flatMap { p =>
                  val fp = p.asInstanceOf[FilePartition]
                  fp.files.map(_.filePath)
                }.distinct
                files.map((_, true))
              }
              case other => {
                log.warn("Unresolved input: " + other + " (class: " + other.getClass.getName + ")")
                Seq(("Unresolved input: " + other + " (class: " + other.getClass.getName + ")") -> false)
              }
            }
          } catch {
            // A failure on one input becomes a false entry for it, so the remaining inputs are
            // still resolved.
            case x: Exception => {
              Seq(("Cannot extract inputs from " + input + ": " + x.getMessage) -> false)
            }
          }
        }
      }
    }

  }

  def resolvedDFInputs(df: DataFrame): Seq[(String, Boolean)] = {
    resolvedQEInputs(df.queryExecution)
  }

  def resolvedQEInputs(qe: QueryExecution): Seq[(String, Boolean)] = {
    resolvedLPInputs(qe.logical)
  }

  def resolvedLPInputs(lp: LogicalPlan): Seq[(String, Boolean)] = {
    findSources(lp)
  }

  /**
   * Defined only for RDDs that H2oDataFrame.matches accepts; any other RDD throws MatchError.
   */
  def resolveUnknownH2oRddInputs(rdd: RDD[_]): Seq[(String, Boolean)] = {
    rdd match {
      case _ if H2oDataFrame.matches(rdd) => {
        val frameKey = getF[String](rdd, "frameKeyName")
        val msg = "resolveH2oRddInputs: Unknown H2ODataFrame RDD frameKeyName: " + frameKey + " class: " + rdd.getClass.getName
        println(msg)
        logSoft(msg)
        Seq((H2O_FRAMEID_PREFIX + frameKey) -> true)
      }
    }
  }

  def resolveRDDInputSchemas[T](rdd: RDD[T]): Map[String, Seq[AttributeReference]] = {
    log.warn("Unable to find schema for " + rdd + " (of class " + rdd.getClass.getName + ")")
    // Diagnostic entries (false) are dropped before the real inputs are counted.
    val maybeInputs = resolvedRDDInputs(rdd).filter(_._2).map(_._1).distinct.toList
    // A schema is looked up only for exactly one real input. With no real input, or with two or
    // more, the result is an empty map.
    maybeInputs match {
      case single :: Nil => // single input found: might get the scheme from SparkContext
        val fallbackSchema: Map[String, Seq[AttributeReference]] =
          // An input with no schema recorded by RDDTrackers leaves the map empty.
          RDDTrackers.getInputRDDSchema(single)(rdd.sparkContext).map(schema => single -> schema.toAttributes).toMap
        log.info("Using fallback schema for " + rdd + " (of class " + rdd.getClass.getName + "): " + fallbackSchema)
        fallbackSchema
      case _ => Map.empty
    }
  }

  /**
    * resolve the schemas of the inputs found by rewinding the logical plan
    *
    * @param lp
    */
  def resolveInputSchemas(lp: LogicalPlan): Seq[Map[String, Seq[AttributeReference]]] = {
    // rewind yields leaf objects: relations, RDDs, LocalRelation plans, or RuntimeException values
    // for leaves that failed.
    val rewound = rewind(lp, Nil)
    logSoft("resolveInputSchemas: Rewing plan results in " + rewound)
    val perPlan = rewound.flatMap({ r =>
      val inputs: Seq[Any] = r match {
        // The type argument is erased, so this case takes every RDD and replaces it with its root
        // RDDs.
        case rdd: RDD[Row@unchecked] => findInputs(rdd, Nil)
        case o => Seq(o)
      }

      for (i: Any <- inputs) yield {
        logSoft("Looking for schema in " + i + " (" + i.getClass.getName + ")")
        i match {
          // this should be the first case to be examined
          case _ if customInputsResolver.resolveLeafNodeInputSchemas.isDefinedAt(i) => {
            customInputsResolver.resolveLeafNodeInputSchemas.apply(i)
          }
          case localRelation: LocalRelation => {
            // An in-memory relation has no path, so it is keyed by a prefix plus the relation's
            // hash code. Only attribute references from its output are kept.
            Map(DamFakeInMemDatasource.IN_MEM_PREFIX + localRelation.hashCode() -> localRelation.output
              .collect({ case r: AttributeReference => r }))
          }
          case rdd: org.apache.spark.sql.execution.datasources.FileScanRDD => {
            try {
              // .get throws when no public field ends in readFunction. That failure, and any
              // failed reflection below, reaches the catch and yields an empty map.
              val readFunctionField = rdd.getClass.getFields.find(_.getName.endsWith("readFunction")).get
              readFunctionField.setAccessible(true)
              val readFunction = readFunctionField.get(rdd)
              log.debug("Looking in FileScanRDD readFunction is: " + readFunction)
              // the schema is taken from the first of these captured fields that can be read
              val fullSchema =
              Try[Seq[AttributeReference]](getF[List[AttributeReference]](readFunction, "fullSchema"))
                .recoverWith({ case e: Exception => Try(getF[StructType](readFunction, "resultSchema").toAttributes) })
                .recoverWith({ case e: Exception =>
                  // The last fallback rebuilds the schema with the partition columns placed before
                  // the required columns.
                  for {
                    requiredSchema <- Try(getF[StructType](readFunction, "requiredSchema$1"))
                    partitionSchema <- Try(getF[StructType](readFunction, "partitionSchema$1"))
                  } yield new StructType(partitionSchema.fields ++ requiredSchema.fields).toAttributes
                })
                .get
              log.debug("Found FileScanRDD fullSchema is: " + fullSchema)
              // resolveInputs lists the files behind this RDD, and only the resolved (true) names
              // are kept.
              val paths = resolveInputs(rdd).collect({ case (in, true) => in })
              // Every path gets the same schema, and newInstance gives each path its own attribute
              // copies with fresh expression ids.
              paths.map(p => p -> fullSchema.map(_.newInstance())).toMap
            } catch {
              case e: Exception => {
                log.warn(s"${rdd.toString()} not supported, probably an ORC?", e)
                Map.empty[String, Seq[AttributeReference]]
              }
            }
          }
          case relation: org.apache.spark.sql.execution.datasources.LogicalRelation => {
            log.debug("Found LogicalRelation schema is: " + relation.output)
            // This call is not inside a try: a relation class that completeFindRelation does not
            // cover throws MatchError to the caller.
            val paths = completeFindRelation.apply((relation, relation.getClass.getName)).toList
            paths.map(p => p -> relation.output.map(_.newInstance())).toMap
          }
          case relation: org.apache.spark.sql.execution.datasources.HadoopFsRelation => {
            val schema = relation.schema.toAttributes
            log.debug("Found in HadoopFsRelation schema is: " + schema)
            val paths =
              completeFindRelation.apply((relation, relation.getClass.getName)).toList
            paths.map(p => p -> schema.map(_.newInstance())).toMap
          }
          case relation: org.apache.spark.sql.execution.datasources.jdbc.JDBCRelation => {
            val schema = relation.schema.toAttributes

            log.info("Trying to find inputs for JDBCRelation")
            // The single name built by resolveInputs for this relation becomes the key.
            val paths: Seq[String] = resolveInputs(relation).collect({ case (in, true) => in })

            log.info("Found schema for JDBCRelation")
            paths.map(p => p -> schema.map(_.newInstance())).toMap
          }
          case scan: TableScan => {
            // A TableScan is resolved through the RDD it builds, so only the single-input fallback
            // applies.
            resolveRDDInputSchemas(scan.buildScan())
          }
          case rdd: RDD[_] => {
            resolveRDDInputSchemas(rdd)
          }
          // Also reached by the RuntimeException values that rewingSource returns for failed
          // leaves, which end as an empty map after an error log.
          case o => {
            log.error("Can't find schema for " + o + " of (" + o.getClass.getName + ")")
            Map.empty[String, Seq[AttributeReference]]
          }
        }
      }
    })
    // The extras map is appended even when it is empty, so the list always has one more element
    // than the inputs found.
    perPlan.toList ++ Seq(customInputsResolver.resolveExtraLeafNodeInputSchemas(lp))
  }

  import DataFrameLineageService._

  /**
   * Keyed by class name rather than type, so these relation classes need not be on the classpath;
   * each case reads its path field by reflection.
   */
  val findRelation: PartialFunction[(Any, String), Array[String]] = {
    case (x, "org.apache.spark.sql.execution.datasources.parquet.ParquetRelation") => getF[Array[String]](x, "paths")
    case (x, "org.apache.spark.sql.execution.datasources.json.JSONRelation") => getF[Array[String]](x, "paths")
    case (x, "org.apache.spark.sql.execution.datasources.text.TextRelation") => getF[Array[String]](x, "paths")
    // A CSV relation without a location yields no paths.
    case (x, "com.databricks.spark.csv.CsvRelation") => getF[Option[String]](x, "location") match {
      case Some(l) => Array(l)
      case None => Array.empty[String]
    }
  }

  /**
   * Relations not listed above go to findSpecificCasesRelation; a class that neither function
   * covers raises MatchError on apply.
   */
  val completeFindRelation = findRelation.orElse(findSpecificCasesRelation)

  val findSource: PartialFunction[(LogicalPlan, String), Seq[(String, Boolean)]] = {
    // The custom resolver is checked first, so it can take over any of the built-in cases below.
    case (p, _) if customInputsResolver.resolvePlanItemInputDatasourceNames.isDefinedAt(p) =>
      customInputsResolver.resolvePlanItemInputDatasourceNames(p)
    case (x: org.apache.spark.sql.execution.datasources.LogicalRelation, _) => {
      try {
        log.debug(
          s"""Executing: completeFindRelation with
                     |- relation: ${x.relation}""".stripMargin)
        val paths = completeFindRelation.apply((x.relation, x.relation.getClass.getName))
        // Every path found for the relation is reported as resolved.
        paths.toSeq.map(_ -> true)
      } catch {
        case e: Exception => {
          log.error("LogicalRelation: Cannot extract inputs from " + x, e)
          Seq(("LogicalRelation: Cannot extract inputs from " + x + ": " + e.getMessage) -> false)
        }
      }
    }
    case (x: org.apache.spark.sql.execution.LogicalRDD, _) => {
      try {
        resolvedRDDInputs(x.rdd)
      } catch {
        case e: Exception => {
          log.error("LogicalRDD: Cannot extract inputs from " + x, e)
          Seq(("LogicalRDD: Cannot extract inputs from " + x + ": " + e.getMessage) -> false)
        }
      }
    }
    case (x: org.apache.spark.sql.execution.ExternalRDD[_], _) => {
      try {
        resolvedRDDInputs(x.rdd)
      } catch {
        case e: Exception => {
          log.error("ExternalRDD: Cannot extract inputs from " + x, e)
          Seq(("ExternalRDD: Cannot extract inputs from " + x + ": " + e.getMessage) -> false)
        }
      }
    }
    // A write command is resolved through the query plan it writes, walked down to its leaves.
    case (x, _) if writeCommandPlanExtractor.isDefinedAt(x) => {
      val queryPlan = writeCommandPlanExtractor(x)
      findSources(queryPlan)
    }
    // A plan unhandled here and by findSpecificCasesSource contributes no inputs and logs only a
    // warning.
    case x if !findSpecificCasesSource.isDefinedAt(x) => {
      log.warn("Not implemented `findSource` case: " + x)
      Seq.empty
    }
  }
  /**
   * findSource's last guard leaves out exactly the tuples that findSpecificCasesSource covers, so
   * together the two functions define a case for every tuple.
   */
  val completeFindSourcePartFn = findSource.orElse(findSpecificCasesSource)

  /**
   * Follows the same order as findSource but returns source objects instead of names. Failures
   * come back as RuntimeException values rather than being thrown.
   */
  val rewingSource: PartialFunction[(LogicalPlan, String), Seq[Any]] = {
    case x if customInputsResolver.rewingSource.isDefinedAt(x) => {
      customInputsResolver.rewingSource.apply(x)
    }
    case (x: org.apache.spark.sql.execution.datasources.LogicalRelation, _) => {
      try {
        Seq(x.relation)
      } catch {
        case e: Exception => {
          log.error("LogicalRelation: Cannot rewing from " + x, e)
          Seq(new RuntimeException("LogicalRelation: Cannot rewing from " + x + ": " + e.getMessage))
        }
      }
    }
    case (x: org.apache.spark.sql.execution.LogicalRDD, _) => {
      try {
        Seq(x.rdd)
      } catch {
        case e: Exception => {
          log.error("LogicalRDD: Cannot rewing from " + x, e)
          Seq(new RuntimeException("LogicalRDD: Cannot rewing from " + x + ": " + e.getMessage))
        }
      }
    }
    case (x: org.apache.spark.sql.execution.ExternalRDD[_], _) => {
      try {
        Seq(x.rdd)
      } catch {
        case e: Exception => {
          log.error("ExternalRDD: Cannot rewing from " + x, e)
          Seq(new RuntimeException("ExternalRDD: Cannot rewing from " + x + ": " + e.getMessage))
        }
      }
    }
    case (x, _) if writeCommandPlanExtractor.isDefinedAt(x) => {
      val queryPlan = writeCommandPlanExtractor(x)
      // The extracted query plan is rewound down to its leaves.
      rewind(queryPlan, Nil)
    }
    // A LocalRelation leaf is returned as the plan itself; the class name must match exactly.
    case (x, "org.apache.spark.sql.catalyst.plans.logical.LocalRelation") => Seq(x)
    case x => {
      log.warn("Not implemented `rewingSource` case: " + x)
      Seq.empty
    }
  }

  /**
   * The names matched for the plan are followed by the custom resolver's extra names for the same
   * plan.
   */
  def completeFindSource(args: (LogicalPlan, String)): Iterable[(String, Boolean)] = {
    completeFindSourcePartFn.apply(args) ++
      customInputsResolver.resolveExtraPlanItemInputDatasourceNames(args._1)
  }

  /**
    * find inputs from to a logical plan
    * hopefully the tree hierarchy is not to crazy
    *
    * start from the treeroot: df.queryExecution.logical
    *
    * @param p   logical plan to analyse
    * @param acc accumulator: where to store the findings
    */
  def findSources(p: LogicalPlan, acc: Seq[(String, Boolean)] = Seq.empty): Seq[(String, Boolean)] = {
    log.debug(
      s"""Executing: findSources with
                 |- plan: $p
                 |- acc: $acc""".stripMargin)
    // A SaveIntoDataSourceCommand is replaced by the query it saves.
    p match {
      case x: SaveIntoDataSourceCommand => {
        log.debug("Recursion on findSources with lp.query\n" + x.query)
        findSources(x.query, acc)
      }
      case lp => lp.children match {
        case Nil => {
          log.debug("Accumulating sources with completeFindSource and the plan \n" + lp)
          // Only leaves contribute entries; inner nodes such as filters or joins only recurse. For
          // Join(Filter(A), B) the result is A's entries followed by B's.
          acc ++ completeFindSource((lp, lp.getClass.getName))
        }
        case children => {
          log.debug("Recursion on findSources with lp.children\n" + children)
          // Children are visited in order, and their results are concatenated in that order.
          children.toSeq.flatMap(p0 => findSources(p0, acc))
        }
      }
    }
  }

  /**
    * find the source objects of a logical plan
    * hopefully the tree hierarchy is not to crazy
    *
    * start from the treeroot: df.queryExecution.logical
    *
    * @param p   logical plan to analyse
    * @param acc accumulator: where to store the findings
    */
  def rewind(p: LogicalPlan, acc: Seq[Any]): Seq[Any] = {
    log.debug(
      s"""Executing: rewind with
                 |- plan: $p
                 |- acc: $acc""".stripMargin)
    p match {
      // Takes the same path as findSources, so both walks reach the same leaves in the same order.
      case x: SaveIntoDataSourceCommand => {
        log.debug("Recursion on rewind with lp.query\n" + x.query)
        rewind(x.query, acc)
      }
      case lp => lp.children match {
        case Nil => {
          log.debug("Record rewind sources with rewingSource and the plan \n" + lp)
          // The leaf's class name is passed along for the cases in rewingSource that match by
          // name.
          acc ++ rewingSource((lp, lp.getClass.getName))
        }
        case children => {
          log.debug("Recursion on rewind with lp.children\n" + children)
          children.toSeq.flatMap(p0 => rewind(p0, acc))
        }
      }
    }
  }

}
