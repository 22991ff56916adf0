/*
 * Composite key joining a model reference to a process-lineage reference; it supplies their GUIDs
 * to GenUID and offers a compacted copy.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

case class ModelTrainingPK(
                            modelRef: ModelRef,
                            processLineageRef: ProcessLineageRef
                          ) extends ApiModel[ModelTrainingPK] with GenUID[ModelTrainingPK] {
  val entityType = "MODEL_TRAINING"
  /**
   * Each ref gives its own GUID, else its key's guid; a ref with neither throws on `.get` when the
   * key is built, since this val is strict.
   */
  override val uidFields = Map("modelRef" -> (modelRef.byGUID.getOrElse(modelRef.byPK.get.guid)),
    "processLineageRef" -> (processLineageRef.byGUID.getOrElse(processLineageRef.byPK.get.guid)))

  lazy val compact = this.copy(modelRef = modelRef.compact, processLineageRef = processLineageRef.compact)
}
