/*
 * Keeps key-value pairs in one array list sorted by key under a comparator, so an entry can be
 * found both by key and by position. Every key lookup and change goes through findIndex, which
 * binary-searches on the key alone. Adding inserts at the search's insertion point, shifting later
 * entries up by one; removing shifts them down. The searches are correct only while the list stays
 * sorted, which reset restores by sorting the new keys.
 */
package com.velnelio.commons.utils.collections

import java.util

/** Stores objects with an ordering so that items can be retrieved positionally.
  * Positions of items may change as items are inserted.
  * Items are 'keyed' by their id, although they are sorted by their K.
  * K must not be null, but V can be.
  */
trait PositioningMap[K, V] {
  def add(id: K, value: V): Int

  def update(id: K, value: V): Int

  def remove(id: K): Int

  def reset(entities: Map[K, V]): Unit

  def clear(): Unit

  def size: Int

  def idAt(position: Int): Option[K]

  def itemAt(position: Int): Option[V]

  def itemWithId(id: K): Option[V]

  def positionWithId(id: K): Option[Int]

  def contains(id: K): Boolean

  def elements: Iterator[(K, V)]
}

object PositioningMap {

  /**
   * Orders keys by their own compareTo.
   */
  def apply[K <: Comparable[K], V](): PositioningMap[K, V] = new Impl[K, V](new util.Comparator[K] {
    override def compare(o1: K, o2: K): Int = o1.compareTo(o2)
  })

  def apply[K <: AnyRef, V](ordering: util.Comparator[K]): PositioningMap[K, V] = new Impl[K, V](ordering)

  private class Impl[K, V](ordering: util.Comparator[K]) extends PositioningMap[K, V] {
    private val items = new util.ArrayList[(K, V)]()

    private def findIndex(value: (K, V)): Int = {
      util.Collections.binarySearch(
        items,
        value,
        new util.Comparator[(K, V)] {
          override def compare(o1: (K, V), o2: (K, V)): Int = ordering.compare(o1._1, o2._1)
        }
      )
    }

    /**
     * The comparator reads only the key, so the null value in this probe pair is never examined.
     */
    private def findIndex(id: K): Int = this.findIndex((id, null.asInstanceOf[V]))

    override def add(id: K, value: V): Int = {
      val elem = (id, value)
      val insertPos = findIndex(elem)
      // A non-negative result means the key is already present, so duplicate keys are rejected
      // rather than inserted twice.
      if (insertPos >= 0) {
        throw new IllegalArgumentException(s"Element with id $id already in map")
      }
      // When a key is missing, binarySearch returns minus the insertion point minus one. For keys
      // [10, 20, 30], adding 25 gives -3, so the entry goes in at index 2.
      val realInsertPos = -insertPos - 1

      items.add(realInsertPos, elem)

      realInsertPos
    }

    override def update(id: K, value: V): Int = {
      val elem = (id, value)

      val index = findIndex(elem)
      if (index < 0) {
        throw new IllegalArgumentException(s"Element with id $id not found in map")
      }

      // The key is unchanged, so the entry keeps its position and only the value is replaced.
      items.set(index, elem)

      index
    }

    override def remove(id: K): Int = {
      val index = findIndex(id)
      if (index < 0) {
        throw new IllegalArgumentException(s"Element with id $id not found in map")
      }
      items.remove(index)

      index
    }

    override def reset(newItems: Map[K, V]): Unit = {
      this.items.clear()
      // Map keys are unique and sorted in ascending order, and zipWithIndex yields 0, 1, 2..., so
      // each add appends at the end of the list.
      newItems.keys.toSeq
        .sortWith(ordering.compare(_, _) < 0)
        .iterator
        .zipWithIndex
        .foreach(k => {
          this.items.add(k._2, (k._1, newItems(k._1)))
        })
    }

    def clear(): Unit = this.items.clear()

    override def itemAt(position: Int): Option[V] = {
      // Positions outside 0 to size-1 give None rather than throwing.
      if (position < 0 || position >= items.size) None else Some(items.get(position)._2)
    }

    override def idAt(position: Int): Option[K] = {
      if (position < 0 || position >= items.size) None else Some(items.get(position)._1)
    }

    override def itemWithId(id: K): Option[V] = {
      val index = findIndex(id)
      if (index < 0) None else Some(items.get(index)._2)
    }

    override def positionWithId(id: K): Option[Int] = {
      val index = findIndex(id)
      if (index < 0) None else Some(index)
    }

    override def contains(id: K): Boolean = findIndex(id) >= 0

    override def size: Int = items.size

    override def elements: Iterator[(K, V)] = {
      val iter = items.iterator()
      new Iterator[(K, V)] {
        override def hasNext: Boolean = iter.hasNext

        override def next(): (K, V) = iter.next()
      }
    }

    override def hashCode(): Int = items.hashCode()

    override def equals(o: Any): Boolean = o match {
      // Equal when both lists hold the same pairs in the same order.
      case that: Impl[K, V] => items.equals(that.items)
      case _ => false
    }

    override def toString(): String = s"PositioningMap(${elements.map(x => x._1 + " -> " + x._2).mkString(", ")})"
  }
}
