/*
 * Describes lineage from one schema to another, with optional per-column data and control
 * dependency maps.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class SchemaLineageDependencyDef(
    fromSchemaRef: SchemaRef,
    toSchemaRef: SchemaRef,
    columnDataDependencies: Option[Map[String,Seq[String]]],
    columnControlDependencies: Option[Map[String,Seq[String]]]
  ) extends ApiModel[SchemaLineageDependencyDef]{
      /**
       * Positional copy replaces only both refs with compacted forms; dependency maps stay
       * unchanged.
       */
      lazy val compact = copy(fromSchemaRef.compact, toSchemaRef.compact)
}
