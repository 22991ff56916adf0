/*
 * Records one run of a process under a ProcessRunPK key, with optional references to the launching
 * user, the executed code version and projects, plus a free-text environment.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class ProcessRun(
                       pk : ProcessRunPK
                       , launchedByUserRef : Option[UserRef]
                       , executedCodeVersionRef : Option[CodeVersionRef]
                       , environment : Option[String]
                       , projectsRefs: Option[Seq[ProjectRef]]
                     ) extends ApiModel[ProcessRun] {
  /**
   * Built once, on first access; compacts the key and every reference, including each project
   * reference, while environment stays unchanged.
   */
  lazy val compact = copy(
    pk=pk.compact,
    launchedByUserRef=launchedByUserRef.map(_.compact),
    executedCodeVersionRef=executedCodeVersionRef.map(_.compact),
    projectsRefs=projectsRefs.map(_.map(_.compact))
  )
}
