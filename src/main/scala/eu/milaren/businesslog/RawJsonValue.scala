/*
 * Turns Scala values into RawJsonValue, a string of already-rendered JSON, through the
 * JsonWritable type class. Base writers cover strings, booleans, numbers, null and instants.
 * Collection and option writers convert their elements first and wrap them in the parser library's
 * JSON types, whose rendering uses propsFormatter to splice those raw elements in unchanged. The
 * implicit conversion at the end lets callers pass plain values where RawJsonValue is expected.
 */
package eu.milaren.businesslog

import scala.util.parsing.json

import org.joda.time.format.ISODateTimeFormat
import org.joda.time.ReadableInstant

object RawJsonValue {
  case object Null {
    override def toString = "null"
  }

  /**
   * Contravariant, so a writer for ReadableInstant also serves DateTime.
   */
  sealed trait JsonWritable[-T] {
    // Unsafe: raw json is not validated
    def toRawJson(obj: T): RawJsonValue
  }

  private val timestampFormat = ISODateTimeFormat.dateTime.withZoneUTC

  object JsonWritable {
    implicit object RawJsonValueJsonWritable extends JsonWritable[RawJsonValue] {
      def toRawJson(obj: RawJsonValue) = obj
    }

    def delegate[A, B: JsonWritable](f: A => B) =
      new JsonWritable[A] {
        def toRawJson(obj: A): RawJsonValue = implicitly[JsonWritable[B]].toRawJson(f(obj))
      }

    def raw[A](f: A => String) =
      new JsonWritable[A] {
        def toRawJson(obj: A): RawJsonValue = RawJsonValue(f(obj))
      }

    /**
     * The default formatter quotes and escapes the string, so a becomes "a".
     */
    implicit val stringJsonWritable = raw[String](json.JSONFormat.defaultFormatter)
    implicit val booleanJsonWritable = raw[Boolean](_.toString)
    implicit val javaNumberJsonWritable = raw[Number](_.toString)
    implicit val nullJsonWritable = raw[Null.type](_.toString)
    /**
     * Instants become ISO-8601 strings in UTC, then go through the string writer to be quoted.
     */
    implicit val timestampJsonWritable = delegate[ReadableInstant, String](timestampFormat.print)

    implicit def numericJsonWritable[T: Numeric]: JsonWritable[T] = raw(_.toString)

    implicit val jsonTypeWritable: JsonWritable[json.JSONType] = raw(_.toString(propsFormatter))

    implicit def seqJsonWritable[T: JsonWritable]: JsonWritable[Seq[T]] = {
      val writable = implicitly[JsonWritable[T]]
      delegate(seq =>
        new json.JSONArray(seq.view.map(writable.toRawJson).toList))
    }
    implicit def stringMapJsonWritable[T: JsonWritable]: JsonWritable[Map[String, T]] = {
      val writable = implicitly[JsonWritable[T]]
      delegate(fields => new json.JSONObject(fields mapValues writable.toRawJson))
    }
    implicit def optionJsonWritable[T: JsonWritable]: JsonWritable[Option[T]] = {
      val writable = implicitly[JsonWritable[T]]
      // None renders as null.
      delegate(_.map(x => writable.toRawJson(x)).getOrElse(nullJsonWritable.toRawJson(Null)))
    }
  }

  lazy val propsFormatter: json.JSONFormat.ValueFormatter = (obj: Any) =>
    obj match {
      case _: String | _: Boolean | _: Int | _: Long | _: Float | _: Double | _: BigDecimal =>
        json.JSONFormat.defaultFormatter(obj)
      case null | Null => "null"
      case x: json.JSONType => x.toString(propsFormatter)
      case x: RawJsonValue => x.raw
      case x: ReadableInstant => json.JSONFormat.defaultFormatter(timestampFormat.print(x))
      case x: Seq[_] => new json.JSONArray(x.toList).toString(propsFormatter)
      // Any other type fails at render time with an error naming the value.
      case x => sys.error(s"Cannot render property $x")
    }

  import scala.language.implicitConversions
  /**
   * E.g. "count" -> 3 becomes RawJsonValue("3") via the Numeric writer.
   */
  implicit def fromJsonWritable[T: JsonWritable](obj: T): RawJsonValue =
    implicitly[JsonWritable[T]].toRawJson(obj)
}

case class RawJsonValue(raw: String)
