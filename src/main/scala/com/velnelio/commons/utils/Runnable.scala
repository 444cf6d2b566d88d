/*
 * Wraps by-name blocks as Java Runnable or Callable, evaluating the block only when invoked.
 */
package com.velnelio.commons.utils

import java.util.concurrent.Callable

object Runnable {
	
  def runnable(action: => Unit): java.lang.Runnable = new java.lang.Runnable() {
    // Each run call evaluates the block anew.
    override def run(): Unit = action
  }

  def callable[T](action: => T): Callable[T] = new Callable[T] {
    override def call(): T = action
  }

}
