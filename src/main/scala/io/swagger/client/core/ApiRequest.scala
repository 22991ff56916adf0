package io.swagger.client.core

import akka.http.scaladsl.model.{HttpMethod, HttpMethods, Uri}

/**
 * A model sent to the DAM; `compact` is the form sent when compaction is enabled (refs as GUIDs).
 */
trait ApiModel[T] {
  def compact: T
}

object ApiMethods {
  val GET: HttpMethod = HttpMethods.GET
  val POST: HttpMethod = HttpMethods.POST
  val PUT: HttpMethod = HttpMethods.PUT
  val DELETE: HttpMethod = HttpMethods.DELETE
}

sealed trait CollectionFormat

object CollectionFormats {
  /** Values joined with commas: `k=a,b`. */
  case object CSV extends CollectionFormat
  /** The key repeated once per value: `k=a&k=b`. */
  case object MULTI extends CollectionFormat
}

case class ArrayValues(values: Seq[Any], format: CollectionFormat)

case class RawHttpBackendHeader(name: String, value: String)

/**
 * Describes a call; an ApiInvoker runs it. `responses` maps each success status to the type its
 * body decodes to; any other status fails the call.
 */
case class ApiRequest[U](method: HttpMethod,
                         basePath: String,
                         operationPath: String,
                         contentType: String,
                         responses: Map[Int, Manifest[_]] = Map.empty,
                         bodyParam: Option[Any] = None,
                         queryParams: Seq[(String, Any)] = Seq.empty,
                         pathParams: Map[String, Any] = Map.empty,
                         enableCompaction: Boolean = false) {

  def withBody(body: Any): ApiRequest[U] = copy(bodyParam = Some(body))

  def withQueryParam(name: String, value: Any): ApiRequest[U] = copy(queryParams = queryParams :+ (name -> value))

  def withPathParam(name: String, value: Any): ApiRequest[U] = copy(pathParams = pathParams + (name -> value))

  def withSuccessResponse[T](code: Int)(implicit m: Manifest[T]): ApiRequest[U] = copy(responses = responses + (code -> m))

  /** The body as sent: its compact form when compaction is enabled. */
  private[core] def sentBody: Option[Any] = bodyParam.map {
    case m: ApiModel[_] if enableCompaction => m.compact
    case b => b
  }

  private[core] def uri: Uri = {
    val base = Uri(basePath.stripSuffix("/"))
    val path = operationPath.split('/').filter(_.nonEmpty).foldLeft(base.path) { (p, segment) =>
      p / pathParams.foldLeft(segment) { case (s, (k, v)) => s.replace(s"{$k}", v.toString) }
    }
    val query = queryParams.flatMap {
      case (_, None) => Nil
      case (k, Some(v)) => Seq(k -> v.toString)
      case (k, ArrayValues(vs, CollectionFormats.MULTI)) => vs.map(k -> _.toString)
      case (k, ArrayValues(vs, CollectionFormats.CSV)) => Seq(k -> vs.mkString(","))
      case (k, v) => Seq(k -> v.toString)
    }
    base.withPath(path).withQuery(Uri.Query(query: _*))
  }
}
