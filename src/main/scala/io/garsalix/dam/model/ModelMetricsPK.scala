/*
 * Composite key tying stored metrics to a model training, a lineage run and the schema holding
 * them, exposing an entity type and one identifier per reference to the GenUID mixin.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core._

/**
 * uidFields is built eagerly at construction, so each reference needs a GUID or a PK; with
 * neither, byPK.get throws NoSuchElementException.
 */
case class ModelMetricsPK(modelTrainingRef: ModelTrainingRef,
                          lineageRunRef: LineageRunRef,
                          storedInSchemaRef: SchemaRef
                         ) extends ApiModel[ModelMetricsPK] with GenUID[ModelMetricsPK] {
  val entityType = "MODEL_METRICS"
  // each reference contributes its GUID, or the guid of its PK when no GUID is set
  val uidFields = Map(
    "modelTrainingRef" -> modelTrainingRef.byGUID.getOrElse(modelTrainingRef.byPK.get.guid)
    , "lineageRunRef" -> lineageRunRef.byGUID.getOrElse(lineageRunRef.byPK.get.guid)
    , "storedInSchemaRef" -> storedInSchemaRef.byGUID.getOrElse(storedInSchemaRef.byPK.get.guid)
  )

  /**
   * Computed once on first access; copy rebuilds uidFields from the compacted references, so they
   * too must keep a GUID or PK.
   */
  lazy val compact: ModelMetricsPK = copy(
    modelTrainingRef = modelTrainingRef.compact
    , lineageRunRef = lineageRunRef.compact
    , storedInSchemaRef = storedInSchemaRef.compact
  )

}
