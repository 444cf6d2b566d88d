/*
 * Checks PositioningMap ordering and errors, and RingBuffer overwrite and indexing; fails turns an
 * expected IllegalArgumentException into true.
 */
package com.velnelio.commons.utils.collections

import org.junit.Assert._
import org.junit.Test

class CollectionsTest {
  private def fails(block: => Any): Boolean = try { block; false } catch { case _: IllegalArgumentException => true }

  @Test def positioningMapKeepsItemsSortedById(): Unit = {
    val map = PositioningMap[String, Int]()
    // add returns the landing position in id order: b at 0, then a at 0 ahead of b, then c at 2.
    assertEquals(Seq(0, 0, 2), Seq(map.add("b", 2), map.add("a", 1), map.add("c", 3)))
    // update returns the item's position, which it keeps.
    assertEquals(1, map.update("b", 20))
    assertEquals((Some("b"), Some(20), Some(1)), (map.idAt(1), map.itemAt(1), map.positionWithId("b")))
    // remove returns the position the item held.
    assertEquals(0, map.remove("a"))
    assertEquals(Seq("b" -> 20, "c" -> 3), map.elements.toSeq)
    assertTrue(fails(map.add("b", 0)))
    assertTrue(fails(map.update("x", 0)))
    assertTrue(fails(map.remove("x")))
    assertEquals((None, None, false), (map.itemWithId("x"), map.itemAt(5), map.contains("x")))
    // reset replaces the content and orders it by id.
    map.reset(Map("z" -> 26, "y" -> 25))
    assertEquals(Seq("y" -> 25, "z" -> 26), map.elements.toSeq)
  }

  @Test def ringBufferKeepsTheNewestElementsInOrder(): Unit = {
    val buffer = new RingBuffer[Int](3)
    // Capacity 3 keeps the newest three, oldest first at index 0.
    buffer.append(1, 2, 3, 4, 5)
    assertEquals(Seq(3, 4, 5), buffer.toList)
    buffer(0) = 9
    assertEquals(Seq(9, 4, 5), buffer.toList)
    assertFalse(buffer.isDefinedAt(3))
    try { buffer(3); fail() } catch { case _: IndexOutOfBoundsException => }
    try { buffer(3) = 1; fail() } catch { case _: IndexOutOfBoundsException => }
  }
}
