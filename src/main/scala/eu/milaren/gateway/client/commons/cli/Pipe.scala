package eu.milaren.gateway.client.commons.cli

import java.io.{BufferedReader, InputStreamReader}
import java.nio.charset.StandardCharsets

import eu.milaren.gateway.client.commons.cli.JsonHelpers._
import spray.json._

import scala.util.Try

/**
 * Commands come in on standard input and events go out on standard output, one JSON object a
 * line; anything wrong with a command is reported on standard error.
 */
class Pipe {
  def handleCommands(handler: PartialFunction[(String, JsObject), Unit]): Unit = {
    val input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
    Iterator.continually(input.readLine()).takeWhile(_ != null).filter(_.trim.nonEmpty).foreach { line =>
      Try {
        val command = line.parseJson.asJsObject
        val name = command.value("command").string
        handler.applyOrElse((name, command), (_: (String, JsObject)) =>
          throw new IllegalArgumentException(s"Unknown command $name"))
      }.failed.foreach { error =>
        System.err.println(s"Failed command $line: $error".replaceAll("\\s*\n\\s*", " "))
      }
    }
  }

  def reportEvent(name: String, fields: Map[String, JsValue]): Unit = {
    val line = JsObject(fields + ("event" -> JsString(name))).compactPrint
    System.out.synchronized {
      System.out.println(line)
      System.out.flush()
    }
  }
}
