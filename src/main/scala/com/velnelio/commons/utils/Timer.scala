package com.velnelio.commons.utils

import io.netty.util.{TimerTask, Timeout}
import io.netty.util.{Timer => NettyTimer}
import io.netty.util.HashedWheelTimer
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import scala.concurrent.duration.FiniteDuration
import java.util.Date

object Timer {
	
  trait Task {
    def cancel(): Boolean
  }
	
  def create(name: String, daemon: Boolean): Timer = new TimerWrapper(name, daemon)
  
  /**
   * Lets scheduleOnce return the Netty Timeout directly as a Task.
   */
  private implicit class TimeoutAsTask(timeout: Timeout) extends Task {
    def cancel(): Boolean = timeout.cancel()
  }
	  
  /**
   * Re-arms itself after each run. currentTimeout holds the latest pending timeout, so cancel
   * stops the chain.
   */
  private class RepeatingTask(period: Long, what: => Unit) extends TimerTask with Task {
    
    private var currentTimeout: Timeout = null
    // When the armed run is due, so each run is due at the first one plus n times period.
    private var due = 0L

    def schedule(timer: NettyTimer, delay: Long): Unit = synchronized {
      due = System.currentTimeMillis + delay
      doSchedule(timer, delay)
    }

    private def doSchedule(timer: NettyTimer, delay: Long): Unit = currentTimeout = timer.newTimeout(this, delay, TimeUnit.MILLISECONDS)

    /**
     * Returns true if nothing was armed yet. Because run holds the lock, a cancel issued during a
     * run waits, then cancels the newly armed timeout.
     */
    def cancel(): Boolean = synchronized {
      if (currentTimeout == null) true else currentTimeout.cancel()
    }

    /**
     * If the block throws, doSchedule is skipped and no further run is armed.
     */
    def run(timeout: Timeout): Unit = synchronized {
      if (!timeout.isCancelled) {
        what
        // The next run is armed only after the block returns, period ms after this run was due.
        due += period
        doSchedule(timeout.timer(), due - System.currentTimeMillis)
      }
    }
  }
	
  private class TimerWrapper(name: String, daemon: Boolean) extends Timer {
    
    /**
     * Every worker thread gets the same name, and daemon decides whether it keeps the JVM alive.
     * The 50 ms tick bounds timing precision.
     */
    private val underlying = new HashedWheelTimer(new ThreadFactory {
      def newThread(r: java.lang.Runnable): Thread = {
        val result = new Thread(r)
        result.setName(name)
        result.setDaemon(daemon)
        result
      }
    }, 50, TimeUnit.MILLISECONDS)

    private def scheduleOnce(delay: Long, what: => Unit): Task = underlying.newTimeout(new TimerTask {
      // A failing block is caught here and its trace printed to stderr.
      override def run(timeout: Timeout): Unit = scala.util.control.Exception.allCatch.withApply(_.printStackTrace(System.err)) { what }
    }, delay, TimeUnit.MILLISECONDS)

    private def scheduleRepeating(delay: Long, period: Long, what: => Unit): Task = {
      val task = new RepeatingTask(period, what)
      task.schedule(underlying, delay)
      task
    }

    override def schedule(delay: FiniteDuration)(what: => Unit): Task = scheduleOnce(delay.toMillis, what)
    override def schedule(date: Date)(what: => Unit): Task = scheduleOnce(date.getTime - System.currentTimeMillis, what)

    override def scheduleAtFixedRate(date: Date, period: FiniteDuration)(what: => Unit): Task =
      scheduleRepeating(date.getTime - System.currentTimeMillis, period.toMillis, what)
    
    override def scheduleAtFixedRate(delay: FiniteDuration, period: FiniteDuration)(what: => Unit): Task =
      scheduleRepeating(delay.toMillis, period.toMillis, what)

    /**
     * Timeouts still pending are returned by stop and dropped here.
     */
    override def shutdown(): Unit = underlying.stop
  }
}

trait Timer {
  
  /**
   * Schedules the specified block to execute after the specified delay.
   */
  def schedule(delay: FiniteDuration)(what: => Unit): Timer.Task
  
  /**
   * Schedules the specified block to execute at the specified date.
   */
  def schedule(date: Date)(what: => Unit): Timer.Task
  
  /**
   * Schedules the specified block to execute repeatedly, beginning immediately and subsequently every delay ms
   * until the timer is shutdown.
   */
  def scheduleAtFixedRate(delay: FiniteDuration)(what: => Unit): Timer.Task = scheduleAtFixedRate(FiniteDuration(0, TimeUnit.MILLISECONDS), delay)(what)
  
  /**
   * Schedules the specified block to execute repeatedly, beginning at the specified time and subsequently with the
   * given period. That is executions will commence at time and then will continue until the timer is shutdown at time
   * now + n*period for some int n.
   */
  def scheduleAtFixedRate(date: Date, period: FiniteDuration)(what: => Unit): Timer.Task
  
  /**
   * Schedules the specified block to execute repeatedly, beginning after the specified delay and subsequently with the
   * given period. That is executions will commence after delay ms and then will continue until the timer is shutdown
   * every period ms thereafter.
   */
  def scheduleAtFixedRate(delay: FiniteDuration, period: FiniteDuration)(what: => Unit): Timer.Task
  
  /**
   * Shutdown this timer.
   */
  def shutdown(): Unit

}
