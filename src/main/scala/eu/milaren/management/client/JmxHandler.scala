/*
 * Reads named commands from a Pipe and converts their JSON fields into JMX object names,
 * connection addresses and boxed arguments. It runs each invoke, getAttribute, setAttribute or
 * list call on a background thread against a connection cached per address. Connections are stored
 * as futures in one map that all commands share, guarded by synchronizing on the map. A failed
 * connection is removed and closed, so the next command for that address reconnects. Each result
 * or error is turned into JSON and reported as an operationFinished event carrying the command's
 * id.
 */
package eu.milaren.management.client

import java.util

import com.typesafe.scalalogging.StrictLogging
import eu.milaren.gateway.client.commons.cli.{Pipe, _}
import eu.milaren.gateway.client.commons.cli.JsonHelpers._
import spray.json.{JsArray, JsBoolean, JsNull, JsNumber, JsObject, JsString, JsValue}

import javax.management.ObjectName
import scala.collection.{JavaConverters, Traversable, mutable}
import scala.concurrent.{Future, blocking}
import scala.util.{Failure, Success, Try}

class JmxHandler extends StrictLogging {
  import scala.concurrent.ExecutionContext.Implicits._

  private val pipe = new Pipe
  /**
   * Storing the future rather than the connection lets concurrent commands for one address share a
   * single connection attempt.
   */
  private val connections = mutable.AnyRefMap.empty[JmxConnection.Address, Future[JmxConnection]]

  def run(): Unit = pipe.handleCommands(handler)

  /**
   * The id and address are parsed on the calling thread, so a missing field throws here and no
   * event is reported; only connection, fn or mapResult failures become a "failed" event.
   */
  private def asyncInvoke(command: JsObject)(fn: JmxConnection => Any): Unit = {
    val id = command.value("id").string
    val address = parseAddress(command.value("address"))

    // Creating the future under the lock ensures one connection attempt per address, while the
    // connect itself runs outside the lock.
    val connection = connections.synchronized {
      connections.getOrElseUpdate(
        address,
        Future(blocking(address.newConnection(connectionFailed(address))))
      )
    }

    // Dropping a failed future makes the next command retry instead of reusing the failure.
    connection.failed.foreach(_ => connectionFailed(address))

    connection.flatMap { conn =>
      Future {
        blocking(fn(conn))
      }.map(mapResult)
    }.onComplete {
      case Success(result) =>
        pipe.reportEvent("operationFinished", Map[String, JsValue](
          "status" -> "ok",
          "result" -> result,
          "id" -> id
        ))
      case Failure(error) =>
        pipe.reportEvent("operationFinished", Map[String, JsValue](
          "status" -> "failed",
          "error" -> String.valueOf(error),
          "id" -> id
        ))
    }
  }

  /**
   * Only these four command names are matched.
   */
  private def handler: PartialFunction[(String, JsObject), Unit] = {
    case ("invoke", command) =>
      val objectName = parseObjectName(command.value("objectName"))
      val operation = command.value("operation").string
      val arguments = command.opt("arguments")
        .map(_.array)
        .getOrElse(Seq.empty)
        .map(mapArgument)

      asyncInvoke(command)(_.invoke(objectName, operation, arguments))

    case ("getAttribute", command) =>
      val objectName = parseObjectName(command.value("objectName"))
      val attribute = command.value("attribute").string

      asyncInvoke(command)(_.getAttribute(objectName, attribute))

    case ("setAttribute", command) =>
      val objectName = parseObjectName(command.value("objectName"))
      val attribute = command.value("attribute").string
      val value = mapArgument(command.value("value"))

      asyncInvoke(command)(_.setAttribute(objectName, attribute, value))

    case ("list", command) =>
      val objectName = parseObjectName(command.value("objectName"))

      asyncInvoke(command)(_.list(objectName))
  }

  /**
   * A string is parsed as a full name; an object supplies the domain plus key properties, each of
   * whose values must be a JSON string.
   */
  private def parseObjectName(from: JsValue): ObjectName = {
    from match {
      case JsString(name) => new ObjectName(name)
      case obj: JsObject =>
        val domain = obj.value("domain").string
        val hashtable = new util.Hashtable[String, String]()
        obj.value("properties").obj.fields.foreach {
          case (k, v) => hashtable.put(k, v.string)
        }
        new ObjectName(domain, hashtable)
      case _ =>
        throw new IllegalArgumentException(s"Unable to extract ObjectName from $from")
    }
  }

  /**
   * A string becomes a JMX URL address; an object becomes a Monitor address from monitorHost and
   * name.
   */
  private def parseAddress(from: JsValue) = {
    from match {
      case JsString(url) => JmxConnection.Address.JMX(url)
      case obj: JsObject =>
        val monitor = obj.value("monitorHost").string
        val module = obj.value("name").string
        JmxConnection.Address.Monitor(monitor, module)
      case _ =>
        throw new IllegalArgumentException(s"Unable to extract module from $from")
    }
  }

  private def mapArgument(value: JsValue): Object = {
    value match {
      case JsString(s) => s
      // The smallest box that holds the number exactly is chosen: 5 gives Integer, 3000000000
      // gives Long, and 2.5 gives Double.
      case JsNumber(value) =>
        // Arguments use boxed types, so the int should really be `Integer`
        Try(value.bigDecimal.intValueExact()).map(Int.box) orElse Try(value.bigDecimal.longValueExact()).map(Long.box) getOrElse Double.box(value.bigDecimal.doubleValue())
      case _ =>
        throw new IllegalArgumentException(s"Unmappable argument: $value")
    }
  }

  /**
   * Unit and null map to JsNull, and any unlisted type throws, which fails the future and is
   * reported as a failed operation.
   */
  private def mapResult(value: Any): JsValue = {
    value match {
      case () | null => JsNull
      case s: String => JsString(s)
      case n: Int => JsNumber(n)
      case n: Long => JsNumber(n)
      case d: Double => JsNumber(d)
      case b: Boolean => JsBoolean(b)
      case objName: ObjectName =>
        import JavaConverters._
        JsObject(
          "objectName" -> objName.getCanonicalName,
          "domain" -> objName.getDomain,
          "properties" -> JsObject(
            objName.getKeyPropertyList.entrySet().asScala.map { entry =>
              (entry.getKey, JsString(entry.getValue): JsValue)
            }.toMap
          )
        )
      // Nested collections are converted element by element, recursively.
      case seq: Traversable[_] => JsArray(seq.map(mapResult).toVector)
      case _ =>
        throw new IllegalArgumentException(s"Unmappable result: $value (${value.getClass})")
    }
  }

  /**
   * An unknown address does nothing; otherwise the connection is closed once its future succeeds,
   * and a failed future has nothing to close.
   */
  def connectionFailed(address: JmxConnection.Address): Unit = {
    connections.synchronized {
      connections.remove(address).foreach(_ foreach (_.close()))
    }
  }
}
