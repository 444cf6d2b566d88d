/*
 * Exercises Timer with real scheduling, latches and generous waits. It covers one-shot tasks by
 * delay and by date, a fixed-rate task that stops once cancelled, and a pending task that never
 * runs after shutdown. A second test checks that Runnable's helpers evaluate their action on each
 * call.
 */
package com.velnelio.commons.utils

import java.util.Date
import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class TimerTest {
  @Test def runsOnceRepeatsUntilCancelledAndStopsOnShutdown(): Unit = {
    val timer = Timer.create("test-timer", daemon = true)
    val once = new CountDownLatch(2)
    timer.schedule(10.millis)(once.countDown())
    timer.schedule(new Date(System.currentTimeMillis + 10))(once.countDown())
    assertTrue(once.await(10, TimeUnit.SECONDS))

    val runs = new AtomicInteger
    val threeRuns = new CountDownLatch(3)
    val task = timer.scheduleAtFixedRate(20.millis) { runs.incrementAndGet(); threeRuns.countDown() }
    assertTrue(threeRuns.await(10, TimeUnit.SECONDS))
    task.cancel()
    // The 200 ms wait below leaves the 20 ms task time for about ten more runs, so an unchanged
    // count shows the cancel took effect.
    val afterCancel = runs.get
    val late = new CountDownLatch(1)
    timer.schedule(200.millis)(late.countDown())
    assertTrue(late.await(10, TimeUnit.SECONDS))
    assertEquals(afterCancel, runs.get)

    val pending = new CountDownLatch(1)
    timer.schedule(100.millis)(pending.countDown())
    timer.shutdown()
    // Waits five times the task's delay and expects the latch still closed.
    assertFalse(pending.await(500, TimeUnit.MILLISECONDS))
  }

  @Test def runnableAndCallableEvaluateTheActionOnEachCall(): Unit = {
    val count = new AtomicInteger
    val runnable = Runnable.runnable(count.incrementAndGet())
    runnable.run()
    runnable.run()
    assertEquals(2, count.get)
    assertEquals(3, Runnable.callable(count.incrementAndGet()).call())
  }
}
