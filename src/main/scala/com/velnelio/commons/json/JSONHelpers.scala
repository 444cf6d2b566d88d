/*
 * Wraps Gson trees with implicit conversions that add Scala iteration and keyed, typed getters.
 * Object getters throw JsonParseException naming any absent key. The date and time getters go on
 * to RichJsonElement, which reads a string primitive or a one-element array holding one. Importing
 * JSONHelpers._ brings the three conversions that make these extra methods callable on plain Gson
 * values.
 */
package com.velnelio.commons.json

import com.google.gson.{ JsonElement, JsonParseException, JsonPrimitive }
import org.joda.time.{ LocalDate, LocalTime }
import scala.collection.JavaConverters._
import scala.collection.Iterator
import scala.language.implicitConversions

object JSONHelpers {

  type JSONObject = com.google.gson.JsonObject

  object JSONObject {
    private val parser = new com.google.gson.JsonParser()
    /**
     * Gson's getAsJsonObject throws IllegalStateException when the parsed top-level value is not
     * an object, such as an array.
     */
    def apply(json: String) = parser.parse(json).getAsJsonObject
  }

  type JSONArray = com.google.gson.JsonArray

  class RichJsonObject(json: JSONObject) extends Iterable[(String, JsonElement)] {
    /** Returns the transformed element stored under the key, if the key is present */
    def opt[T](key: String)(transform: JsonElement => T) = if (json.has(key)) Some(transform(json.get(key))) else None

    /**
     * Gson's get returns null only for an absent key; an explicit JSON null arrives as JsonNull,
     * passes this check, and the generator decides its fate.
     */
    private def getAs[T](key: String)(generator: JsonElement => T): T = {
      val element = json.get(key)
      if (element == null)
        throw new JsonParseException(s"Unable to find element with key $key")

      generator(element)
    }

    def getAsString(key: String): String = getAs(key)(_.getAsString())

    def getAsInt(key: String): Int = getAs(key)(_.getAsInt())

    def getAsBoolean(key: String): Boolean = getAs(key)(_.getAsBoolean())

    def getAsBigDecimal(key: String): java.math.BigDecimal = getAs(key)(_.getAsBigDecimal())

    /**
     * Resolves through the implicit toRichJsonElement, so the primitive-or-single-element-array
     * rule below applies here.
     */
    def getAsLocalTime(key: String): org.joda.time.LocalTime = getAs(key)(_.getAsLocalTime)

    def getAsLocalDate(key: String): org.joda.time.LocalDate = getAs(key)(_.getAsLocalDate)

    def getAsArray(key: String): com.google.gson.JsonArray = getAs(key)(_.getAsJsonArray())

    def getAsObject(key: String): com.google.gson.JsonObject = getAs(key)(_.getAsJsonObject())

    def iterator: Iterator[(String, JsonElement)] = {
      json.entrySet().iterator().asScala.map(me => (me.getKey, me.getValue))
    }
  }

  class RichJsonArray(json: JSONArray) extends Iterable[JsonElement] {
    def iterator: scala.collection.Iterator[JsonElement] = {
      json.iterator().asScala
    }
  }

  class RichJsonElement(elem: JsonElement) {
      
    /**
     * For example, "10:30" and ["10:30"] read alike. An array of size 0 or 2, or one holding a
     * non-primitive, throws IllegalStateException, and an object or JsonNull throws
     * UnsupportedOperationException.
     */
    private def getAs[T](transform: JsonPrimitive => T): T = {
      elem match {        
        case primitive: JsonPrimitive => transform(primitive)
        case array : com.google.gson.JsonArray => {
          if (array.size() != 1) {
            throw new IllegalStateException  
          }
          val entry = array.get(0)
          entry match {
            case primitive: JsonPrimitive => transform(primitive)
            case _ => throw new IllegalStateException  
          }
        }
        case _ => throw new UnsupportedOperationException
      }
    }

    /**
     * Joda's string constructors parse ISO text and throw IllegalArgumentException on any other
     * format.
     */
    def getAsLocalTime: LocalTime = getAs(p => new LocalTime(p.getAsString))

    def getAsLocalDate: LocalDate = getAs(p => new LocalDate(p.getAsString))
  }

  implicit def toRichJsonObject(json: com.google.gson.JsonObject): RichJsonObject = new RichJsonObject(json)

  implicit def toRichJsonArray(json: com.google.gson.JsonArray): RichJsonArray = new RichJsonArray(json)

  implicit def toRichJsonElement(json: com.google.gson.JsonElement): RichJsonElement = new RichJsonElement(json)
}
