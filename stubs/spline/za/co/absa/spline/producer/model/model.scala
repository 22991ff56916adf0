// Stand-in replacing the Spline agent API (not served): the execution plan and event it produces.
package za.co.absa.spline.producer.model

import java.util.UUID

case class ExecutionPlan(id: UUID,
                         operations: Operations,
                         systemInfo: SystemInfo,
                         agentInfo: Option[SystemInfo],
                         extraInfo: Option[Map[String, Any]])

case class Operations(write: WriteOperation, reads: Option[Seq[ReadOperation]], other: Option[Seq[Any]])

case class WriteOperation(outputSource: String,
                          schema: Option[Seq[UUID]],
                          append: Boolean,
                          id: Int,
                          childIds: Seq[Int],
                          params: Option[Map[String, Any]],
                          extra: Option[Map[String, Any]])

case class ReadOperation(inputSources: Seq[String],
                         id: Int,
                         schema: Option[Seq[UUID]],
                         params: Option[Map[String, Any]],
                         extra: Option[Map[String, Any]])

case class SystemInfo(name: String, version: String)

case class ExecutionEvent(planId: UUID, timestamp: Long, durationNs: Option[Long], extra: Option[Map[String, Any]])
