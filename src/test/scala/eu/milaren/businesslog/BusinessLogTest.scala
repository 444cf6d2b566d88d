/*
 * Checks that the Logback business log writes one event as a single JSON line on standard output,
 * and how RawJsonValue renders Scala values as JSON text.
 */
package eu.milaren.businesslog

import java.io.{ByteArrayOutputStream, PrintStream}

import eu.milaren.businesslog.RawJsonValue._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import spray.json._

class BusinessLogTest {
  @Test def logsEachEventAsOneJsonLine(): Unit = {
    val stdout = System.out
    val captured = new ByteArrayOutputStream()
    System.setOut(new PrintStream(captured, true))
    try LogbackBusinessLog("svc").logFullEvent("order", "e1", new DateTime(0), Seq("qty" -> 5, "module" -> "other"))
    finally System.setOut(stdout)
    val lines = captured.toString.split("\n").toSeq
    assertEquals(1, lines.size)
    // Compared as parsed JSON so key order doesn't matter; the event's own module field wins over
    // the service name, and the timestamp is ISO in UTC.
    assertEquals("""{"timestamp":"1970-01-01T00:00:00.000Z","name":"order","event_id":"e1","module":"other","qty":5}""".parseJson,
      lines.head.parseJson)
  }

  @Test def rendersValuesAsRawJson(): Unit = {
    def raw(value: RawJsonValue) = value.raw
    assertEquals("\"a\\\"b\"", raw("a\"b"))
    assertEquals("[1, 2]", raw(Seq(1, 2)))
    // Nested collections render with spaces after commas and around colons.
    assertEquals("{\"a\" : [\"x\"]}", raw(Map("a" -> Seq("x"))))
    // None renders as null and Some as its content.
    assertEquals(("null", "true"), (raw(Option.empty[Int]), raw(Some(true))))
    assertEquals("\"1970-01-01T00:00:00.000Z\"", raw(new DateTime(0)))
    // Only checks that the stub accepts an event without throwing.
    StubBusinessLog.log("order", "e1", "qty" -> 5)
  }
}
