package eu.milaren.management

import java.lang.management.ManagementFactory

import akka.actor.{Actor, Props}
import com.typesafe.config.Config
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.monitor.client.MonitorClient
import javax.management.remote.{JMXConnectorServer, JMXConnectorServerFactory, JMXServiceURL}

object ManagementServer {
  def props(monitor: MonitorClient, config: Config): Props =
    Props(new ManagementServer(monitor, config.getInt("milaren.management.port")))
}

/**
 * Serves the platform MBean server over a JMX RMI connector on the given port (0 for any free
 * one) while the actor runs, and tells the monitor its address as javaManagementUrl.
 */
class ManagementServer(monitor: MonitorClient, port: Int) extends Actor with StrictLogging {
  private var server: JMXConnectorServer = _

  override def preStart(): Unit = {
    server = JMXConnectorServerFactory.newJMXConnectorServer(
      new JMXServiceURL("rmi", null, port), null, ManagementFactory.getPlatformMBeanServer)
    server.start()
    val url = server.getAddress.toString
    logger.info(s"Management server listening at $url")
    monitor.setProperty("javaManagementUrl", url)
  }

  override def postStop(): Unit = if (server != null) server.stop()

  override def receive: Receive = Actor.emptyBehavior
}
