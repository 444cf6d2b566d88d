/*
 * Adds accessors to spray-json values that return the expected shape or throw
 * IllegalArgumentException. The message names the missing key or the expected kind and includes
 * the offending JSON, so a command reader can pull fields without writing its own match cases.
 */
package eu.milaren.gateway.client.commons.cli

import spray.json.{JsArray, JsObject, JsString, JsValue}

import scala.language.implicitConversions

object JsonHelpers {
  implicit class RichJsObject(val json: JsObject) extends AnyVal {
    def value(key: String): JsValue =
      json.fields.getOrElse(key, throw new IllegalArgumentException(s"Missing field $key in $json"))

    def opt(key: String): Option[JsValue] = json.fields.get(key)
  }

  implicit class RichJsValue(val json: JsValue) extends AnyVal {
    def string: String = json match {
      case JsString(s) => s
      case _ => throw new IllegalArgumentException(s"Expected a string, got $json")
    }

    def array: Seq[JsValue] = json match {
      case JsArray(elements) => elements
      case _ => throw new IllegalArgumentException(s"Expected an array, got $json")
    }

    def obj: JsObject = json match {
      case o: JsObject => o
      case _ => throw new IllegalArgumentException(s"Expected an object, got $json")
    }
  }

  /**
   * Once this object's members are imported, any String given where a JsValue is expected is
   * wrapped as a JsString.
   */
  implicit def stringToJsValue(s: String): JsValue = JsString(s)
}
