/*
 * Boots a managed Environment for svc@myhost against an in-process MonitorServer. The test checks
 * security properties taken from config, metrics, the properties reported to the monitor, config
 * dumps in the work directory, and JMX reached by module name through the monitor. The config file
 * carries the server's bound port, so the environment's monitor client talks to this server.
 */
package eu.milaren.bootstrap

import java.io.File
import java.nio.file.Files
import java.security.Security
import javax.management.ObjectName

import com.typesafe.config.ConfigValueFactory
import eu.milaren.TestSupport._
import eu.milaren.management.client.JmxConnection
import monitor.MonitorServer
import org.junit.Assert._
import org.junit.Test
import spray.json._

class EnvironmentTest {
  /** managed() runs once a JVM: its MBean and actor names are fixed. */
  @Test def managedEnvironmentReportsToTheMonitorAndServesJmx(): Unit = {
    val server = new MonitorServer()
    val configDir = Files.createTempDirectory("managed")
    val workDir = Files.createTempDirectory("work").toFile
    Files.write(configDir.resolve("svc@myhost.conf"), ConfigLoaderTest.moduleConfig(
      s"""milaren.environment.work-dir = "$workDir"
         |milaren.bootstrap.security-properties.networkaddress.cache.negative.ttl = 7
         |milaren.monitor.http { enabled = true, url = "http://localhost:${server.boundPort}" }""".stripMargin)
      .getBytes)
    ConfigLoaderTest.withProperties("milaren.managed.config" -> configDir.toString,
      "milaren.environment.hostname" -> "myhost", "milaren.environment.module" -> "svc") {
      val environment = Environment.managed()
      environment.metrics.counter("requests").inc()
      assertEquals("7", Security.getProperty("networkaddress.cache.negative.ttl"))
      // mapConfig returns an environment holding the changed config.
      assertEquals(1, environment.mapConfig(_.withValue("x", ConfigValueFactory.fromAnyRef(1))).config.getInt("x"))

      // Reporting is asynchronous and javaManagementUrl only arrives once the management server
      // has started, so the GET is retried until that key is present.
      val properties = eventually {
        val properties = httpGet(s"http://localhost:${server.boundPort}/modules/svc@myhost").get
          .parseJson.asJsObject.fields("properties").asJsObject.fields
        assertTrue(properties.contains("javaManagementUrl"))
        properties
      }
      for (key <- Seq("javaVM", "javaLibraries", "managedConfigPath")) assertTrue(key, properties.contains(key))
      // These values come from moduleConfig's module-info and environment settings together with
      // the properties set above.
      assertEquals(Seq("team", "project", "test", "svc", "myhost").map(JsString(_)),
        Seq("team", "project", "environment", "moduleName", "shortHostname").map(properties))

      val configs = new File(workDir, "logs/configs")
      // Only the initial dump exists at first; invoking dumpCurrentConfig adds exactly one more
      // file.
      assertEquals(Seq("application-initial.conf"), configs.list.toSeq)
      // Addressed by the monitor's host and port and the module name, not by a JMX service URL.
      val jmx = JmxConnection.Address.Monitor(s"localhost:${server.boundPort}", "svc@myhost").newConnection(())
      try {
        jmx.invoke(new ObjectName("eu.milaren.bootstrap:type=Environment"), "dumpCurrentConfig", Nil)
        assertEquals(2, configs.list.length)
        // The counter incremented above must be readable over JMX with its count of 1.
        assertEquals(1L, jmx.getAttribute(new ObjectName("metrics:name=requests,type=counters"), "Count"))
      } finally jmx.close()
    }
    server.stop()
  }
}
