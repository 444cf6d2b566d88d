package eu.milaren.gateway.client.commons

import java.net.InetAddress

import akka.actor.ActorSystem
import com.codahale.metrics.MetricRegistry
import com.typesafe.config.{Config, ConfigFactory}
import eu.milaren.bootstrap.Environment
import eu.milaren.businesslog.StubBusinessLog
import eu.milaren.monitor.client.MonitorClient

object ClientEnvironment extends Environment with Environment.DefaultEnvironment {
  def loadConfig(): Config = {
    val fullHostname = InetAddress.getLocalHost.getHostName
    // Strips one listed domain suffix, then turns remaining dots into dashes: "box.hq.example"
    // becomes "box", "a.b.hq.example" becomes "a-b".
    val hostname = fullHostname.replaceAll("\\.(hq\\.example|office\\.example|internal\\.example)$", "").replace('.', '-')
    // Set before load, and Config's cached system properties dropped, so the loaded config can see
    // it.
    System.setProperty("milaren.environment.hostname", hostname)
    ConfigFactory.invalidateCaches()
    ConfigFactory.load()
  }

  // the monitor client runs on its own actor system
  val monitor: MonitorClient = MonitorClient.fromConfig(loadConfig())(ActorSystem())
  val metrics = new MetricRegistry
  def businessLog: StubBusinessLog.type = StubBusinessLog
}
