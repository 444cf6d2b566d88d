/*
 * Runs the JMX client's Main in a child JVM and points it at an RMI connector on this JVM's
 * platform MBean server. It feeds the client ten lines on standard input. Seven well-formed
 * commands must each give one event on standard output. The three bad lines, invalid JSON, a list
 * without objectName and an unknown command, must each leave one line on standard error. The
 * commands read, list, set and invoke MBeans, get an unmappable array result, and try an
 * unreachable address.
 */
package eu.milaren.management.client

import java.io.{File, PrintWriter}
import java.lang.management.ManagementFactory
import javax.management.remote.{JMXConnectorServerFactory, JMXServiceURL}

import org.junit.Assert._
import org.junit.Test
import spray.json._

import scala.collection.JavaConverters._
import scala.io.Source

class JmxClientTest {
  @Test(timeout = 120000)
  def carriesOutCommandsFromStandardInput(): Unit = {
    val server = JMXConnectorServerFactory.newJMXConnectorServer(
      new JMXServiceURL("rmi", "localhost", 0), null, ManagementFactory.getPlatformMBeanServer)
    server.start()
    // The pool must allow a usage threshold and have an unlimited max or one above 3000000000, so
    // setting that threshold is accepted.
    val pool = ManagementFactory.getMemoryPoolMXBeans.asScala.find(pool =>
      pool.isUsageThresholdSupported && (pool.getUsage.getMax < 0 || pool.getUsage.getMax > 3000000000L)).get
    val errors = File.createTempFile("jmx-client", ".err")
    val process = new ProcessBuilder(new File(sys.props("java.home"), "bin/java").getPath,
      "-cp", sys.props("java.class.path"), "-Djava.rmi.server.hostname=localhost",
      "eu.milaren.management.client.Main").redirectError(errors).start()
    try {
      val url = server.getAddress.toString
      // Builds one command line; the address defaults to this JVM's connector.
      def command(id: String, name: String, fields: String, address: String = url) =
        s"""{"command":"$name","id":"$id","address":"$address",$fields}"""
      val input = new PrintWriter(process.getOutputStream, true)
      Seq(
        command("get", "getAttribute", """"objectName":"java.lang:type=Runtime","attribute":"VmName""""),
        command("list", "list", """"objectName":"java.lang:type=Memory*""""),
        command("set", "setAttribute",
          s""""objectName":"${pool.getObjectName}","attribute":"UsageThreshold","value":3000000000"""),
        command("gc", "invoke", """"objectName":"java.lang:type=Memory","operation":"gc""""),
        command("array", "getAttribute", """"objectName":"java.lang:type=Runtime","attribute":"InputArguments""""),
        command("level", "invoke", """"objectName":"java.util.logging:type=Logging","operation":"setLoggerLevel","arguments":["","INFO"]"""),
        "not json",
        command("noName", "list", """"other":1"""),
        command("unknown", "reboot", """"other":1"""),
        command("down", "getAttribute", """"objectName":"java.lang:type=Runtime","attribute":"VmName"""",
          "service:jmx:rmi:///jndi/rmi://localhost:1/jmxrmi")
      ).foreach(input.println)

      val output = Source.fromInputStream(process.getInputStream).getLines()
      // Only seven lines are read, one per well-formed command; they are keyed by the id's JSON
      // text since events may come in any order.
      val events = output.take(7).map(_.parseJson.asJsObject.fields).map(e => e("id").toString -> e).toMap
      // Closing standard input ends the child's command loop, so waitFor returns.
      input.close()
      process.waitFor()

      def event(id: String) = events(JsString(id).toString)
      assertEquals(JsString("operationFinished"), event("get")("event"))
      assertEquals(JsString(sys.props("java.vm.name")), event("get")("result"))
      assertEquals(JsString("java.lang:type=Memory"),
        event("list")("result").asInstanceOf[JsArray].elements.head.asJsObject.fields("objectName"))
      // Setters and void operations report a null result.
      for (id <- Seq("set", "gc", "level")) assertEquals(s"$id: ${event(id)}", Some(JsNull), event(id).get("result"))
      // The new threshold is visible in this JVM, so the set reached the real MBean.
      assertEquals(3000000000L, pool.getUsageThreshold)
      assertEquals(JsString("failed"), event("down")("status"))
      assertTrue(event("array")("error").toString.contains("Unmappable result"))
      // Nothing listens on port 1, so that command fails with a refused connection while the
      // client keeps running.
      assertTrue(event("down")("error").toString.contains("Connection refused"))
      val stderr = Source.fromFile(errors).getLines().toList
      // One line per bad input; the assertion message shows the lines if the count differs.
      assertEquals(stderr.mkString("\n"), 3, stderr.size)
      assertTrue(stderr(1).contains("objectName"))
      assertTrue(stderr(2).contains("reboot"))
    } finally {
      process.destroy()
      server.stop()
      errors.delete()
    }
  }
}
