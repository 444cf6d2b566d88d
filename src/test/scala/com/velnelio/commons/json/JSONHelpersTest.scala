/*
 * Checks the JSONHelpers getters on one parsed object. It covers plain values, a decimal kept with
 * its scale, a time, a date read from a one-element array, and opt giving None for absent keys. It
 * also checks the exception raised for a missing key, a two-element array and a null.
 */
package com.velnelio.commons.json

import com.google.gson.JsonParseException
import com.velnelio.commons.json.JSONHelpers._
import org.joda.time.{LocalDate, LocalTime}
import org.junit.Assert._
import org.junit.Test

class JSONHelpersTest {
  private val json = JSONObject(
    """{"s":"a","i":3,"b":true,"d":"1.50","t":"10:30","wrapped":["2024-02-29"],"pair":["1","2"],"n":null}""")

  /**
   * Gives the thrown exception's class, or classOf[Nothing] when the block completes, so a missing
   * exception fails the assertEquals.
   */
  private def thrown(block: => Any): Class[_] = try { block; classOf[Nothing] } catch { case e: Exception => e.getClass }

  @Test def readsValuesAndRejectsWrongShapes(): Unit = {
    assertEquals(("a", 3, true), (json.getAsString("s"), json.getAsInt("i"), json.getAsBoolean("b")))
    assertEquals(new java.math.BigDecimal("1.50"), json.getAsBigDecimal("d"))
    assertEquals(new LocalTime(10, 30), json.getAsLocalTime("t"))
    assertEquals(new LocalDate(2024, 2, 29), json.getAsLocalDate("wrapped"))
    assertEquals((Some(3), None), (json.opt("i")(_.getAsInt), json.opt("x")(_.getAsInt)))
    assertEquals(classOf[JsonParseException], thrown(json.getAsString("x")))
    assertEquals(classOf[IllegalStateException], thrown(json.getAsLocalTime("pair")))
    assertEquals(classOf[UnsupportedOperationException], thrown(json.getAsLocalDate("n")))
  }
}
