/*
 * Reads the monitor HTTP client's settings from Typesafe config. Every value except fullModuleName
 * is read eagerly at construction, so a missing or mistyped key throws there. fullModuleName is
 * built lazily from AppSettings as module@host.
 */
package eu.milaren.monitor.client.http

import com.typesafe.config._
import eu.milaren.environment._
import java.util.concurrent.TimeUnit

import scala.concurrent.duration.{Duration, FiniteDuration}

private[monitor] class MonitorClientSettings(config: Config) {
  /**
   * Every key lives under milaren.monitor.http; for example, "url" becomes milaren.monitor.http.url.
   */
  def monitorKey(key: String) = s"milaren.monitor.http.$key"

  def getDuration(path: String): FiniteDuration =
    // Reads a duration such as "5s" as a count of nanoseconds, then wraps it as a FiniteDuration.
    Duration.fromNanos(config.getDuration(path, TimeUnit.NANOSECONDS))

  val enabled = config.getBoolean(monitorKey("enabled"))
  lazy val fullModuleName = {
    val appSettings = new AppSettings(config)
    appSettings.module + "@" + appSettings.host
  }

  val url = config.getString(monitorKey("url"))
  val heartbeatInterval = getDuration(monitorKey("heartbeat-interval"))
  val maxConnections = config.getInt(monitorKey("max-concurrent-connections"))
  val compressRequests = config.getBoolean(monitorKey("compress-requests"))
  val requestTimeout = getDuration(monitorKey("request-timeout"))
}
