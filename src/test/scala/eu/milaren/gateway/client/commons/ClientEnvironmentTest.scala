/*
 * Checks how ArgumentHelper treats -open, and that ClientEnvironment uses a short hostname and the
 * stub monitor.
 */
package eu.milaren.gateway.client.commons

import com.typesafe.config.ConfigFactory
import eu.milaren.monitor.client.StubMonitorClient
import org.junit.Assert._
import org.junit.Test

class ClientEnvironmentTest {
  @Test def openArgumentsAreSplitOthersPassed(): Unit = {
    // Records the arguments ArgumentHelper hands to the callback.
    def run(args: String*) = { var seen = Seq.empty[String]; ArgumentHelper.run(args.toArray)(seen = _); seen }
    // The value after -open is split on whitespace and -notWebJava is dropped; a trailing -open
    // with no value passes through unchanged.
    assertEquals(Seq("a", "b", "c"), run("-open", " a  b -notWebJava", "c"))
    assertEquals(Seq("x", "-open"), run("x", "-open"))
  }

  @Test def clientEnvironmentSetsTheHostnameAndStubMonitor(): Unit = {
    ConfigFactory.load() // config loaded earlier in the JVM must not hide the hostname
    val hostname = ClientEnvironment.config.getString("milaren.environment.hostname")
    // The config's hostname must equal the system property and contain no dots.
    assertEquals(sys.props("milaren.environment.hostname"), hostname)
    assertFalse(hostname.contains("."))
    assertSame(StubMonitorClient, ClientEnvironment.monitor)
  }
}
