/*
 * Keeps the latest maxSize appended values in a fixed array, overwriting the oldest once full, and
 * exposes them as a mutable Seq ordered oldest to newest. Appends move a write cursor modulo
 * maxSize while filled counts valid slots; reads, updates and iteration map logical indexes back
 * through that cursor.
 */
package com.velnelio.commons.utils.collections

import scala.collection.mutable.Seq
import scala.reflect.ClassTag

class RingBuffer[T : ClassTag](val maxSize: Int) extends Seq[T] {

    private var buffer = new Array[T](maxSize)
    private var current = 0
    private var filled = 0

    /**
     * Once filled reaches maxSize, each write replaces the oldest element.
     */
    def append(elem: T) {
        buffer(current) = elem
        current = (current + 1) % maxSize

        if (filled < maxSize)
            filled += 1
    }

    def append(elems: T*) {
        this ++= elems
    }

    def +=(elem: T) {
        append(elem)
    }

    def ++=(iter: Iterable[T]) {
        iter.foreach(this += _)
    }

    def ++=(iter: Iterator[T]) {
        iter.foreach(this += _)
    }

    override def isEmpty : Boolean = filled == 0

    override def length : Int = filled

    private def elementAt(index: Int): T = {
        if (index < 0 || index >= filled) {
        	throw new IndexOutOfBoundsException("Read beyond end of ringbuffer")
        }
        // the oldest element sits 'filled' slots behind 'current', wrapping around
        buffer((maxSize + current + index - filled) % maxSize)
    }

    def apply(i: Int): T = elementAt(i)

    override def isDefinedAt(a: Int) : Boolean = a >= 0 && a < filled

    override def iterator: Iterator[T] = {

        new Iterator[T] {

            private var idx = 0

            override def next: T = {
                val result = elementAt(idx)
		idx += 1
		result
	    }

            override def hasNext : Boolean = idx < filled
        }
    }

    def clear() {

        // A new array releases the old elements instead of only resetting the counters.
        buffer = new Array[T](maxSize)
        current = 0
        filled = 0
    }

    override def update(idx: Int, elem: T) {
        if (idx < 0 || idx >= filled) {
            throw new IndexOutOfBoundsException("Write beyond end of ringbuffer")
        }
        // Uses the same slot mapping as elementAt, so index 0 is the oldest element.
        buffer((maxSize + current + idx - filled) % maxSize) = elem
    }

    override val stringPrefix = s"RingBuffer<$maxSize>"
}
