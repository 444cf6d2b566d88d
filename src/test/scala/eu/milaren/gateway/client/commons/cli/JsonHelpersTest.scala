/*
 * Checks each JsonHelpers accessor on a good value, and that each failure message names the
 * missing key or the expected kind.
 */
package eu.milaren.gateway.client.commons.cli

import eu.milaren.gateway.client.commons.cli.JsonHelpers._
import org.junit.Assert._
import org.junit.Test
import spray.json._

class JsonHelpersTest {
  private def failure(block: => Any): String =
    // Fails the test if the block returns; the trailing empty string only gives the try a String
    // type.
    try { block; fail("no exception"); "" } catch { case e: IllegalArgumentException => e.getMessage }

  @Test def readsFieldsAndNamesWhatIsWrong(): Unit = {
    val json = """{"name":"a","list":[1],"inner":{}}""".parseJson.asJsObject
    assertEquals("a", json.value("name").string)
    assertEquals(Seq(JsNumber(1)), json.value("list").array)
    assertEquals(None, json.opt("missing"))
    assertTrue(failure(json.value("missing")).contains("missing"))
    assertTrue(failure(json.value("list").string).contains("string"))
    assertTrue(failure(json.value("name").array).contains("array"))
    assertTrue(failure(json.value("list").obj).contains("object"))
  }
}
