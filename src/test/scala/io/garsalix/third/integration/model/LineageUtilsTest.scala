/*
 * Checks how withColumnLineageFallbackIfEmpty fills column lineage for each
 * ColumnLineageFallbackStrategy. Disabled leaves the data flow unchanged. Direct maps each output
 * column to the input column of the same name, and Full maps every output column to all columns of
 * the dependency's source schema. A dependency that already has column data dependencies is kept
 * as it is.
 */
package io.garsalix.third.integration.model

import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.dam.model._
import io.garsalix.third.integration.model.LineageUtils._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LineageUtilsTest {
  private val location = PhysicalLocationRef(None, Some(PhysicalLocationPK("Paris", "France")))
  private def schema(path: String, fields: String*) =
    Schema(path, SchemaPK(DataSourceRef(None, Some(DataSourcePK(path, location))), fields.map(FieldDef(_, "string", nullable = true))))

  private val (in1, in2, out) = (schema("/in1", "a", "b"), schema("/in2", "c"), schema("/out", "a", "c", "x"))
  /**
   * resolved already has column data dependencies, so every strategy must return it unchanged.
   */
  private val resolved = SchemaLineageDependencyDef(in2, out, Some(Map("c" -> Seq("c"))), None)
  private val lineage = ProcessLineage("l", None, ProcessLineagePK(Process(ProcessPK("p")).toRef,
    Seq(SchemaLineageDependencyDef(in1, out, None, Some(Map.empty)), resolved)))

  private def dataFlow(strategy: ColumnLineageFallbackStrategy) =
    lineage.withColumnLineageFallbackIfEmpty(strategy, Seq(in1, in2), out).pk.dataFlow

  @Test def onlyEmptyDependenciesAreFilledPerStrategy(): Unit = {
    assertEquals(lineage.pk.dataFlow, dataFlow(ColumnLineageFallbackStrategy.Disabled))
    // in1 has a and b while out has a, c and x, so only a is shared and Direct gives Map(a ->
    // Seq(a)); c and x find no match in in1.
    assertEquals(Seq(Some(Map("a" -> Seq("a"))), resolved.columnDataDependencies),
      dataFlow(ColumnLineageFallbackStrategy.Direct).map(_.columnDataDependencies))
    // Under Full, each of out's three columns depends on both of in1's columns, and the second,
    // empty map is kept.
    assertEquals(Seq(SchemaLineageDependencyDef(in1, out, Some(Map("a" -> Seq("a", "b"), "c" -> Seq("a", "b"), "x" -> Seq("a", "b"))),
      Some(Map.empty)), resolved), dataFlow(ColumnLineageFallbackStrategy.Full))
  }
}
