/*
 * Client interface for reporting indicators, incidents and properties, plus a factory that picks
 * its implementation. fromConfig reads the enabled flag and returns either an Akka-backed client
 * built from the same config or the logging stub, while apply skips the flag and always builds the
 * Akka client.
 */
package eu.milaren.monitor.client

import akka.actor.ActorRefFactory
import com.typesafe.config._
import eu.milaren.businesslog.RawJsonValue
import eu.milaren.monitor.client.http.MonitorClientSettings
import eu.milaren.monitor.client.http.akka._

trait MonitorClient {
  /**
   * Delegates with no resource id, keeping the path unchanged.
   */
  def indicator(clazz: String, path: String*): Indicator =
    indicator(clazz, None, path: _*)

  def indicator(clazz: String, resourceId: Option[String], path: String*): Indicator

  def reportIncident(`type`: String, key: String, subject: String, message: String): Unit

  def setProperty(name: String, value: RawJsonValue): Unit

  def shutdown(): Unit
}

object MonitorClient {
  def fromConfig(config: Config = ConfigFactory.load)(
    implicit refFactory: ActorRefFactory
  ): MonitorClient = {
    val monitorSettings = new MonitorClientSettings(config)
    if (monitorSettings.enabled) {
      MonitorAkkaClient(AkkaClient.ClientSettings.fromConfig(config))
    } else
      StubMonitorClient
  }

  def apply(settings: AkkaClient.ClientSettings)(
    implicit refFactory: ActorRefFactory
  ): MonitorClient = MonitorAkkaClient(settings)
}
