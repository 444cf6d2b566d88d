// Stand-in for the monitor server, which is outside code that can't be had here: a small working
// replacement of the calls that the monitor client and the JMX client make, kept in memory.
package monitor

import java.net.{InetAddress, InetSocketAddress}
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream

import com.google.common.io.ByteStreams
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import spray.json._

import scala.collection.mutable

class MonitorServer(port: Int = 0) {
  private case class StoredModule(indicators: Map[JsValue, JsObject], properties: Map[String, JsValue]) {
    def merge(update: JsObject): StoredModule = {
      val changed = update.fields.get("indicators").toSeq.flatMap(_.asInstanceOf[JsArray].elements)
        .map(_.asJsObject)
      StoredModule(
        changed.foldLeft(indicators) { (all, indicator) =>
          val path = indicator.fields("path")
          if (indicator.fields.get("state").forall(_ == JsNull)) all - path else all + (path -> indicator)
        },
        properties ++ update.fields.get("properties").map(_.asJsObject.fields).getOrElse(Map.empty))
    }

    def toJson = JsObject("indicators" -> JsArray(indicators.values.toVector), "properties" -> JsObject(properties))
  }

  private val modules = mutable.Map.empty[String, StoredModule]
  val incidents: mutable.Buffer[JsObject] = mutable.Buffer.empty
  /** Every request served: method, path and body */
  val requests: mutable.Buffer[(String, String, String)] = mutable.Buffer.empty

  private val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
  server.createContext("/", (exchange: HttpExchange) => synchronized(handle(exchange)))
  server.start()

  def boundPort: Int = server.getAddress.getPort

  def stop(): Unit = server.stop(0)

  private def handle(exchange: HttpExchange): Unit = {
    val method = exchange.getRequestMethod
    val path = exchange.getRequestURI.getPath
    val compressed = "gzip" == exchange.getRequestHeaders.getFirst("Content-Encoding")
    val input = if (compressed) new GZIPInputStream(exchange.getRequestBody) else exchange.getRequestBody
    val body = new String(ByteStreams.toByteArray(input), StandardCharsets.UTF_8)
    println(s"$method $path $body")
    requests += ((method, path, body))

    val (status, answer) = (method, path.split("/").toList.drop(1)) match {
      case ("PUT", List("modules", name)) =>
        modules(name) = StoredModule(Map.empty, Map.empty).merge(body.parseJson.asJsObject)
        (204, "")
      case ("PATCH", List("modules", name)) if modules.contains(name) =>
        modules(name) = modules(name).merge(body.parseJson.asJsObject)
        (204, "")
      case ("GET", List("modules", name)) if modules.contains(name) =>
        (200, modules(name).toJson.compactPrint)
      case ("POST", List("incidents")) =>
        incidents += body.parseJson.asJsObject
        (204, "")
      case _ => (404, "")
    }
    val bytes = answer.getBytes(StandardCharsets.UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }
}

object MonitorServer {
  /** Takes the port (0 or none for any free one) and prints the one it listens on. */
  def main(args: Array[String]): Unit = {
    val server = new MonitorServer(args.headOption.fold(0)(_.toInt))
    println(s"Monitor stand-in listening on port ${server.boundPort}")
  }
}
