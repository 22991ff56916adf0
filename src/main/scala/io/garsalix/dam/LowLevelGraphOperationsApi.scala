/*
 * Builds HTTP request descriptions for a graph-ingestion service at one fixed base URL, one method
 * per endpoint. Each method starts an ApiRequest with an HTTP verb, base URL, path template and
 * JSON content type, then chains builder calls that add a body, query parameters and path
 * parameters, and finally declares which status code and response type count as success. No method
 * performs I/O or keeps state; callers receive the built request and run it elsewhere.
 */
package io.garsalix.dam

import io.swagger.client.core._
import io.garsalix.dam.model.ActionAnyContent
import io.garsalix.dam.model.Graph
import io.garsalix.dam.model.Vertex
import io.garsalix.dam.model.Edge
import io.garsalix.dam.model.ActionMultipartFormDataTemporaryFile
/**
 * Holds no fields, so every request depends only on its arguments; the host string is repeated in
 * each method and has to be changed in all of them.
 */
object LowLevelGraphOperationsApi {

  def uploadSingleEvent() = {
    ApiRequest[ActionAnyContent](ApiMethods.GET, "https://dam-ingestion.example", "/v1/graph/upload-raw-event", "application/json")
      .withSuccessResponse[ActionAnyContent](200)
  }

  /**
   * Shares its path with uploadRawEvents; only the verb, GET here and POST there, and the declared
   * response type tell the two endpoints apart.
   */
  def uploadRawEventsUI() = {
    ApiRequest[ActionAnyContent](ApiMethods.GET, "https://dam-ingestion.example", "/v1/graph/load-raw-events", "application/json")
      .withSuccessResponse[ActionAnyContent](200)
  }

  def uploadRawEvents() = {
    ApiRequest[ActionMultipartFormDataTemporaryFile](ApiMethods.POST, "https://dam-ingestion.example", "/v1/graph/load-raw-events", "application/json")
      .withSuccessResponse[ActionMultipartFormDataTemporaryFile](200)
  }

  /**
   * Both flags are Options and are passed to the builder as they are, so callers choose per flag
   * what to send.
   */
  def purgeMetadata(purgeSystemGenerated: Option[Boolean], purgeUserGenerated: Option[Boolean]) = {
    ApiRequest[String](ApiMethods.POST, "https://dam-ingestion.example", "/v1/graph/purge_metadata", "application/json")
      .withQueryParam("purgeSystemGenerated", purgeSystemGenerated)
      .withQueryParam("purgeUserGenerated", purgeUserGenerated)
      .withSuccessResponse[String](200)
  }

  /**
   * MULTI format repeats the key once per element, so only = Seq("a", "b") becomes only=a&only=b
   * in the query string; keep is encoded the same way.
   */
  def purge(only: Seq[String], keep: Seq[String]) = {
    ApiRequest[Boolean](ApiMethods.DELETE, "https://dam-ingestion.example", "/v1/graph", "application/json")
      .withQueryParam("only", ArrayValues(only, CollectionFormats.MULTI))
      .withQueryParam("keep", ArrayValues(keep, CollectionFormats.MULTI))
      .withSuccessResponse[Boolean](200)
  }

  def ping() = {
    ApiRequest[String](ApiMethods.GET, "https://dam-ingestion.example", "/v1/graph/ping", "application/json")
      .withSuccessResponse[String](200)
  }

  /**
   * Sends the whole Graph as the JSON body; keepTimestamp travels separately as a query parameter.
   */
  def load(body: Graph, keepTimestamp: Option[Boolean]) = {
    ApiRequest[ActionAnyContent](ApiMethods.POST, "https://dam-ingestion.example", "/v1/graph", "application/json")
      .withBody(body)
      .withQueryParam("keepTimestamp", keepTimestamp)
      .withSuccessResponse[ActionAnyContent](200)
  }

  /**
   * The name given to withPathParam must match the {uuid} placeholder in the path template
   * exactly, or the placeholder is not filled.
   */
  def getVertex(uuid: String) = {
    ApiRequest[Vertex](ApiMethods.GET, "https://dam-ingestion.example", "/v1/graph/vertex/{uuid}", "application/json")
      .withPathParam("uuid", uuid)
      .withSuccessResponse[Vertex](200)
  }

  /**
   * Fills two placeholders, uuid and relation, while the optional direction goes into the query
   * string.
   */
  def getEdgesByRelation(uuid: String, relation: String, direction: Option[String]) = {
    ApiRequest[Seq[Edge]](ApiMethods.GET, "https://dam-ingestion.example", "/v1/graph/vertex/{uuid}/edges/{relation}", "application/json")
      .withQueryParam("direction", direction)
      .withPathParam("uuid", uuid)
      .withPathParam("relation", relation)
      .withSuccessResponse[Seq[Edge]](200)
  }

  def getEdges(uuid: String, direction: Option[String]) = {
    ApiRequest[Seq[Edge]](ApiMethods.GET, "https://dam-ingestion.example", "/v1/graph/vertex/{uuid}/edges", "application/json")
      .withQueryParam("direction", direction)
      .withPathParam("uuid", uuid)
      .withSuccessResponse[Seq[Edge]](200)
  }

  /**
   * Both filters default to None, so getVertexTimeSeries-style calls can pass just the uuid, as in
   * findVertexTimeSeries(id).
   */
  def findVertexTimeSeries(uuid: String, tpe: Option[String] = None, property: Option[String] = None) = {
    ApiRequest[ActionAnyContent](ApiMethods.GET, "https://dam-ingestion.example", "/v1/graph/vertex/{uuid}/timeseries", "application/json")
      .withQueryParam("tpe", tpe)
      .withQueryParam("property", property)
      .withPathParam("uuid", uuid)
      .withSuccessResponse[ActionAnyContent](200)
  }

  def exportNeighbours(uuid: String) = {
    ApiRequest[Graph](ApiMethods.GET, "https://dam-ingestion.example", "/v1/graph/vertex/{uuid}/neighborhood", "application/json")
      .withPathParam("uuid", uuid)
      .withSuccessResponse[Graph](200)
  }

  def dumpRawEvents() = {
    ApiRequest[ActionAnyContent](ApiMethods.GET, "https://dam-ingestion.example", "/v1/graph/dump-raw-events", "application/json")
      .withSuccessResponse[ActionAnyContent](200)
  }

  /**
   * Unlike dumpRawEvents, which declares ActionAnyContent, this declares a typed Graph response.
   */
  def dump() = {
    ApiRequest[Graph](ApiMethods.GET, "https://dam-ingestion.example", "/v1/graph/dump", "application/json")
      .withSuccessResponse[Graph](200)
  }

  def deleteVertex(uuid: String) = {
    ApiRequest[Boolean](ApiMethods.DELETE, "https://dam-ingestion.example", "/v1/graph/vertex/{uuid}", "application/json")
      .withPathParam("uuid", uuid)
      .withSuccessResponse[Boolean](200)
  }

  /**
   * Both ends of the edge set go in the path, from then to, and the reply is declared as a
   * Boolean.
   */
  def deleteEdges(from: String, to: String) = {
    ApiRequest[Boolean](ApiMethods.DELETE, "https://dam-ingestion.example", "/v1/graph/vertex/{from}/edges/{to}", "application/json")
      .withPathParam("from", from)
      .withPathParam("to", to)
      .withSuccessResponse[Boolean](200)
  }

  /**
   * Success is declared as 201 here, whereas the read, purge and delete calls above declare 200.
   */
  def addVertex(body: Vertex, keepTimestamp: Option[Boolean]) = {
    ApiRequest[ActionAnyContent](ApiMethods.POST, "https://dam-ingestion.example", "/v1/graph/vertex", "application/json")
      .withBody(body)
      .withQueryParam("keepTimestamp", keepTimestamp)
      .withSuccessResponse[ActionAnyContent](201)
  }

  /**
   * Only the source vertex appears in the path here; the Edge body carries the rest of the edge.
   */
  def addEdgeTo(uuid: String, body: Edge, keepTimestamp: Option[Boolean]) = {
    ApiRequest[ActionAnyContent](ApiMethods.POST, "https://dam-ingestion.example", "/v1/graph/vertex/{uuid}/edges", "application/json")
      .withBody(body)
      .withQueryParam("keepTimestamp", keepTimestamp)
      .withPathParam("uuid", uuid)
      .withSuccessResponse[ActionAnyContent](201)
  }

  /**
   * Same body and keepTimestamp as addEdgeTo, but both endpoints are fixed by the from and to path
   * placeholders.
   */
  def addEdgeFromTo(from: String, to: String, body: Edge, keepTimestamp: Option[Boolean]) = {
    ApiRequest[ActionAnyContent](ApiMethods.POST, "https://dam-ingestion.example", "/v1/graph/vertex/{from}/edges/{to}", "application/json")
      .withBody(body)
      .withQueryParam("keepTimestamp", keepTimestamp)
      .withPathParam("from", from)
      .withPathParam("to", to)
      .withSuccessResponse[ActionAnyContent](201)
  }

}
