/*
 * Opens a JMX connection to a remote MBean server and wraps the basic operations on it. An Address
 * decides the service URL: JMX uses the URL as given, while Monitor first asks the monitor host
 * over HTTP for the module's javaManagementUrl. A JmxConnection connects as soon as it is
 * constructed and runs its onFailure callback whenever the connector reports that it closed or
 * failed. Callers release it with close().
 */
package eu.milaren.management.client

import java.io.InputStreamReader
import java.net.URI

import javax.management._
import javax.management.remote._

import com.google.common.base.Charsets
import com.google.gson.JsonParser

import scala.collection.mutable

object JmxConnection {
  sealed trait Address {
    /**
     * onFailure is passed by name and forwarded unevaluated, so it runs only if the connection
     * later reports closing or failing.
     */
    def newConnection(onFailure: => Unit): JmxConnection
  }

  object Address {
    case class JMX(url: String) extends Address {
      def newConnection(onFailure: => Unit): JmxConnection =
        new JmxConnection(url, onFailure=onFailure)
    }

    case class Monitor(monitorHost: String, moduleName: String) extends Address {
      /**
       * Makes a blocking GET with one-second connect and read timeouts and returns
       * properties.javaManagementUrl from the JSON body; a timeout, bad JSON or missing key
       * surfaces as an exception.
       */
      private def fetchManagementUrl(host: String, module: String): String = {
        val connection = new URI(s"http://$host/modules/$module").toURL.openConnection()
        connection.setConnectTimeout(1000)
        connection.setReadTimeout(1000)
        val input = connection.getInputStream
        try {
          new JsonParser()
            .parse(new InputStreamReader(input, Charsets.UTF_8))
            .getAsJsonObject
            .getAsJsonObject("properties")
            .getAsJsonPrimitive("javaManagementUrl")
            .getAsString
        } finally {
          input.close()
        }
      }

      def newConnection(onFailure: => Unit): JmxConnection = {
        val url = fetchManagementUrl(monitorHost, moduleName)
        new JmxConnection(url=url, onFailure=onFailure)
      }
    }
  }
}

class JmxConnection(url: String, onFailure: =>Unit) {
  private val jmxUrl = new JMXServiceURL(url)
  /**
   * Connects during construction, so creating the instance throws if the server can't be reached.
   */
  private val connection = JMXConnectorFactory.connect(jmxUrl)

  connection.addConnectionNotificationListener(new NotificationListener() {
    override def handleNotification(notification: Notification, handback: scala.Any): Unit = {
      notification.getType match {
        case JMXConnectionNotification.CLOSED | JMXConnectionNotification.FAILED =>
          // Evaluated afresh on each CLOSED or FAILED notification; every other notification type
          // is ignored.
          onFailure
        case _ =>
      }
    }
  }, null, null)

  private val serverConnection = connection.getMBeanServerConnection

  /**
   * The signature is built from each argument's runtime class, so a boxed Integer gives
   * java.lang.Integer and must match the operation's declared parameter type; a null argument
   * throws.
   */
  def invoke(objectName: javax.management.ObjectName, operation: String, args: Seq[AnyRef]): AnyRef = {
    val arguments = mutable.ArrayBuffer[AnyRef]()
    val argClassNames = mutable.ArrayBuffer[String]()
    for (arg <- args) {
      arguments += arg
      argClassNames += arg.getClass.getName
    }
    serverConnection.invoke(objectName, operation, arguments.toArray, argClassNames.toArray)
  }

  def list(pattern: ObjectName): Seq[ObjectName] = {
    import scala.collection.JavaConverters._
    // A null query expression applies no filter beyond the name pattern.
    serverConnection.queryNames(pattern, null).asScala.toSeq
  }

  def getAttribute(objectName: javax.management.ObjectName, attribute: String): AnyRef = {
    serverConnection.getAttribute(objectName, attribute)
  }

  def setAttribute(objectName: javax.management.ObjectName, attribute: String, value: Any): Unit = {
    serverConnection.setAttribute(objectName, new Attribute(attribute, value))
  }

  def close(): Unit = {
    connection.close()
  }
}
