/*
 * Holds the settings the monitor's HTTP client runs with. They are copied field by field from a
 * MonitorClientSettings read from a Config, so the client itself only needs this plain case class.
 */
package eu.milaren.monitor.client.http.akka

import com.typesafe.config.Config
import eu.milaren.monitor.client.http.MonitorClientSettings

import scala.concurrent.duration.FiniteDuration

object AkkaClient {
  case class ClientSettings(url: String,
                            fullModuleName: String,
                            heartbeatInterval: FiniteDuration,
                            maxConnections: Int,
                            compressRequests: Boolean,
                            requestTimeout: FiniteDuration)

  object ClientSettings {
    def fromConfig(config: Config): ClientSettings = {
      val settings = new MonitorClientSettings(config)
      ClientSettings(settings.url, settings.fullModuleName, settings.heartbeatInterval,
        settings.maxConnections, settings.compressRequests, settings.requestTimeout)
    }
  }
}
