/*
 * Talks to the DAM HTTP API. ApiSettings turns a Typesafe Config into the server URI, token, TLS
 * choice and default headers. ApiInvoker sends each ApiRequest with akka-http and decodes the
 * answer into the type declared for its status. OfflineApiInvoker keeps that interface but logs
 * each request to a stream and builds a success answer itself.
 */
package io.swagger.client.core

import java.io.OutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.{SSLContext, TrustManager, X509TrustManager}

import akka.actor.ActorSystem
import akka.http.scaladsl.{ConnectionContext, Http, HttpsConnectionContext}
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.HttpHeader.ParsingResult
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.unmarshalling.Unmarshal
import com.typesafe.config.{Config, ConfigFactory}
import io.garsalix.dam.model.utils.GenUID
import org.json4s._
import org.json4s.jackson.JsonMethods.{compact, parse, render}
import org.json4s.reflect.{scalaTypeDescribable, ClassDescriptor, Reflector, ScalaType}

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * Client settings: `dam.uri`, `dam.auth.token` (sent as X-Auth-Token when not empty),
 * `io.swagger.client.apiRequest.trust-certificates` and `io.swagger.client.apiRequest.default-headers`
 * (a camelCase key is sent as a dashed header name: userAgent -> User-Agent).
 */
class ApiSettings(config: Config) {
  /**
   * getString and getBoolean throw when the key is missing, so dam.uri and the trust-certificates
   * key must be set; only the token is optional.
   */
  val damUri: String = config.getString("dam.uri")
  val authToken: String = if (config.hasPath("dam.auth.token")) config.getString("dam.auth.token") else ""
  val trustCertificates: Boolean = config.getBoolean("io.swagger.client.apiRequest.trust-certificates")
  val defaultHeaders: List[RawHttpBackendHeader] =
    config.getConfig("io.swagger.client.apiRequest.default-headers").entrySet().asScala.toList.map { e =>
      // A dash goes between a lowercase and an uppercase letter, then the first letter is
      // capitalized: xRequestId becomes X-Request-Id.
      RawHttpBackendHeader(e.getKey.replaceAll("([a-z])([A-Z])", "$1-$2").capitalize, e.getValue.unwrapped.toString)
    }
}

/** A status the request did not declare as a success. */
case class ApiError(status: Int, body: String) extends RuntimeException(s"DAM answered $status: $body")

private[core] object ApiJson {
  implicit val formats: Formats = DefaultFormats

  def write(body: Any): String = body match {
    case s: String => s
    case b => compact(render(Extraction.decompose(b)))
  }

  def parseOrText(body: String): JValue =
    // A blank body reads as an empty object and text that is not JSON as a JSON string, so
    // extraction always gets a value.
    if (body.trim.isEmpty) JObject() else Try(parse(body)).getOrElse(JString(body))

  /**
   * String targets get a JSON string's text, or any other JSON compacted; Unit targets ignore the
   * body.
   */
  def extract(json: JValue, m: Manifest[_]): Any = m.runtimeClass match {
    case c if c == classOf[String] => json match {
      case JString(s) => s
      case j => compact(render(j))
    }
    case c if c == classOf[Unit] => ()
    case _ => Extraction.extract(json)(formats, m)
  }
}

/**
 * Sends requests over HTTP with the settings' headers, the auth token and the forced headers
 * (which win over default headers of the same name).
 */
class ApiInvoker(val settings: ApiSettings, forcedHeaders: List[RawHttpBackendHeader] = Nil)(implicit system: ActorSystem) {

  /**
   * Lazy, so the TLS context is built at the first request. With trustCertificates the trust
   * manager accepts every server certificate chain; otherwise akka's default HTTPS context is
   * used.
   */
  private lazy val connectionContext: HttpsConnectionContext =
    if (settings.trustCertificates) {
      val trustAll = new X509TrustManager {
        def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
        def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
        def getAcceptedIssuers: Array[X509Certificate] = Array.empty
      }
      val ssl = SSLContext.getInstance("TLS")
      ssl.init(null, Array[TrustManager](trustAll), new SecureRandom)
      ConnectionContext.httpsClient { (host, port) =>
        val engine = ssl.createSSLEngine(host, port)
        engine.setUseClientMode(true)
        engine
      }
    } else Http().defaultClientHttpsContext

  private lazy val headers: List[HttpHeader] = {
    val token = Some(settings.authToken).filter(_.nonEmpty).map(RawHttpBackendHeader("X-Auth-Token", _))
    val all = settings.defaultHeaders ++ token ++ forcedHeaders
    // Headers named like a forced header, case-insensitively, are dropped unless they are that
    // forced header: a forced user-agent replaces the default User-Agent, and a forced
    // X-Auth-Token replaces the token one.
    all.filterNot(h => forcedHeaders.exists(f => (f ne h) && f.name.equalsIgnoreCase(h.name))).map { h =>
      // Names akka-http knows become its typed headers; other names, or values it cannot parse,
      // stay raw.
      HttpHeader.parse(h.name, h.value) match {
        case ParsingResult.Ok(parsed, _) => parsed
        case _ => RawHeader(h.name, h.value)
      }
    }
  }

  def execute[T](request: ApiRequest[T])(implicit ec: ExecutionContext): Future[T] = {
    val contentType = ContentType.parse(request.contentType).right.get
    val entity = HttpEntity(contentType, request.sentBody.map(ApiJson.write).getOrElse("").getBytes(UTF_8))
    Http().singleRequest(HttpRequest(request.method, request.uri, headers, entity), connectionContext).flatMap { response =>
      Unmarshal(response.entity).to[String].map { body =>
        // The body is read whole first. A status listed in request.responses is decoded into its
        // declared type; any other status fails the future with ApiError holding the body.
        request.responses.get(response.status.intValue) match {
          case Some(m) => ApiJson.extract(ApiJson.parseOrText(body), m).asInstanceOf[T]
          case None => throw ApiError(response.status.intValue, body)
        }
      }
    }
  }
}

object ApiInvoker {
  def apply()(implicit system: ActorSystem): ApiInvoker = new ApiInvoker(new ApiSettings(ConfigFactory.load()))

  def createDefaultInvokerWithForcedHeaders(forcedHeaders: List[RawHttpBackendHeader], config: Config)(system: ActorSystem): ApiInvoker =
    new ApiInvoker(new ApiSettings(config), forcedHeaders)(system)

  implicit class ApiRequestImprovements[T](request: ApiRequest[T]) {
    def result(implicit ec: ExecutionContext, system: ActorSystem, invoker: ApiInvoker): Future[T] = invoker.execute(request)
  }
}

/**
 * Sends nothing: writes each request as one line (method, url, body JSON) to `outStream` and
 * answers as an accepting server would. The answer is built from the declared success type: a
 * `guid`/`uuid` is the body's entity key guid, `entity` the body sent, `timestamp` now,
 * `numIngested` the number of entities in the body's lists; other fields get empty values.
 */
class OfflineApiInvoker(outStream: OutputStream, actorSystem: ActorSystem)
  extends ApiInvoker(new ApiSettings(ConfigFactory.load()))(actorSystem) {

  import ApiJson.formats

  /**
   * The work runs on the calling thread and the returned future is already complete; a write
   * failure becomes a failed future.
   */
  override def execute[T](request: ApiRequest[T])(implicit ec: ExecutionContext): Future[T] = Future.fromTry(Try {
    val bodyJson = request.sentBody.map(ApiJson.write)
    // Locking on the stream keeps each request on a whole line when several threads share the
    // stream.
    outStream.synchronized {
      outStream.write(((request.method.value +: request.uri.toString +: bodyJson.toSeq).mkString(" ") + "\n").getBytes(UTF_8))
      outStream.flush()
    }
    val body = bodyJson.map(ApiJson.parseOrText).getOrElse(JNothing)
    // The guid is the body's own key when the body is a GenUID or a product holding one; otherwise
    // it is a name-based UUID of the body JSON.
    val guid = request.bodyParam.flatMap {
      case g: GenUID[_] => Some(g.guid)
      case p: Product => p.productIterator.collectFirst { case g: GenUID[_] => g.guid }
      case _ => None
    }.getOrElse(UUID.nameUUIDFromBytes(bodyJson.getOrElse("").getBytes(UTF_8)).toString)
    // numIngested counts the items of every top-level array: {"users":[a,b],"projects":[c]} gives
    // 3.
    val count = body match {
      case JObject(fields) => fields.collect { case (_, JArray(items)) => items.size }.sum
      case _ => 0
    }
    val now = System.currentTimeMillis()

    // Cases are tried in order, so an entity field always echoes the body and a String field named
    // timestamp gets an empty string. Other classes are filled field by field through json4s
    // reflection.
    def answer(t: ScalaType, name: String): JValue = (name, t.erasure) match {
      case ("entity", _) => body
      case _ if t.isOption => JNothing
      case _ if t.isCollection || t.isArray => JArray(Nil)
      case _ if t.isMap => JObject()
      case (_, c) if c == classOf[String] => JString(if (name == "guid" || name == "uuid") guid else "")
      case (_, c) if c == classOf[Boolean] || c == classOf[java.lang.Boolean] => JBool(true)
      case ("timestamp", _) => JInt(now)
      case ("numIngested", _) => JInt(count)
      case (_, c) if c.isPrimitive || classOf[Number].isAssignableFrom(c) => JInt(0)
      case _ => Reflector.describe(t) match {
        case d: ClassDescriptor => JObject(d.mostComprehensive.map(p => JField(p.name, answer(p.argType, p.name))).toList)
        case _ => JNothing
      }
    }

    // The lowest declared status is answered, e.g. 200 before 201. The top-level value counts as a
    // field named guid, so a String success type yields the guid.
    request.responses.toSeq.sortBy(_._1).headOption match {
      case Some((_, m)) => ApiJson.extract(answer(ScalaType(m), "guid"), m).asInstanceOf[T]
      case None => ().asInstanceOf[T]
    }
  })
}

object OfflineApiInvoker {
  def apply(outStream: OutputStream)(implicit system: ActorSystem): OfflineApiInvoker = new OfflineApiInvoker(outStream, system)
}
