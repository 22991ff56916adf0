package io.garsalix.third.integration.model

import io.garsalix.dam.model.{ProcessLineage, Schema, SchemaRef}

object LineageUtils {

  /**
   * How column dependencies are filled when lineage resolution gave none for an input:
   * none leaves them empty, direct maps each output column to the input column of the same name,
   * full maps each output column to every input column (as ProcessCatalogMappings.direct / full).
   */
  sealed abstract class ColumnLineageFallbackStrategy(val name: String)

  object ColumnLineageFallbackStrategy {
    case object Disabled extends ColumnLineageFallbackStrategy("none")
    case object Direct extends ColumnLineageFallbackStrategy("direct")
    case object Full extends ColumnLineageFallbackStrategy("full")

    val values = Seq(Disabled, Direct, Full)

    def withName(name: String): ColumnLineageFallbackStrategy = values.find(_.name == name.trim.toLowerCase)
      .getOrElse(throw new IllegalArgumentException(s"Unknown column lineage fallback '$name', expected one of ${values.map(_.name).mkString(", ")}"))
  }

  implicit class ProcessLineageHelpers(processLineage: ProcessLineage) {

    /**
     * Dependencies from one of inputSchemas to outputSchema with neither data nor control column
     * dependencies get data dependencies from the strategy; the others are kept as they are.
     */
    def withColumnLineageFallbackIfEmpty(strategy: ColumnLineageFallbackStrategy, inputSchemas: Seq[Schema], outputSchema: Schema): ProcessLineage = {
      def guid(ref: SchemaRef) = ref.byGUID.getOrElse(ref.byPK.get.guid)
      def isEmpty(deps: Option[Map[String, Seq[String]]]) = deps.forall(_.isEmpty)
      val inputsByGuid = inputSchemas.map(s => s.pk.guid -> s).toMap
      val outputFields = outputSchema.pk.fields.map(_.name)

      def fallback(input: Schema): Map[String, Seq[String]] = {
        val inputFields = input.pk.fields.map(_.name)
        strategy match {
          case ColumnLineageFallbackStrategy.Direct => outputFields.filter(inputFields.contains).map(f => f -> Seq(f)).toMap
          case ColumnLineageFallbackStrategy.Full => outputFields.map(_ -> inputFields).toMap
          case ColumnLineageFallbackStrategy.Disabled => Map.empty
        }
      }

      val dataFlow = processLineage.pk.dataFlow.map { dep =>
        inputsByGuid.get(guid(dep.fromSchemaRef)) match {
          case Some(input) if guid(dep.toSchemaRef) == outputSchema.pk.guid &&
            isEmpty(dep.columnDataDependencies) && isEmpty(dep.columnControlDependencies) =>
            val deps = fallback(input)
            if (deps.isEmpty) dep else dep.copy(columnDataDependencies = Some(deps))
          case _ => dep
        }
      }
      processLineage.copy(pk = processLineage.pk.copy(dataFlow = dataFlow))
    }
  }
}
