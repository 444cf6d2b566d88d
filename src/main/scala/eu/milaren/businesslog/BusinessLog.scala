/*
 * Business events go through log, which stamps the current time and calls logFullEvent; the
 * companion creates the Logback-backed implementation from a module name or from the module found
 * in application config.
 */
package eu.milaren.businesslog

import com.typesafe.config.ConfigFactory
import com.typesafe.config.Config
import org.joda.time.DateTime
import org.joda.time.ReadableInstant
import eu.milaren.environment.AppSettings

object BusinessLog {
  def fromConfig(config: Config = ConfigFactory.load) =
    BusinessLog(new AppSettings(config).module)

  def apply(module: String): BusinessLog = LogbackBusinessLog(module)
}

trait BusinessLog {
  def log(name: String, eventId: String, payload: (String, RawJsonValue)*): Unit =
    logFullEvent(name, eventId, DateTime.now, payload)

  def logFullEvent(name: String, eventId: String, timestamp: ReadableInstant, payload: Seq[(String, RawJsonValue)]): Unit
}
