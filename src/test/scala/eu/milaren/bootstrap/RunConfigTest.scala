/*
 * Checks how RunConfig turns bootstrap config into JVM command-line arguments, and that its main
 * prints them one to a line.
 */
package eu.milaren.bootstrap

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.Files

import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class RunConfigTest {
  @Test def producesJvmArguments(): Unit = {
    val config = ConfigFactory.parseString(ConfigLoaderTest.moduleConfig(
      """milaren.bootstrap.jvm-options {
        |  gc-log { enabled = true, path = /tmp/gc.log }
        |  extended { UseG1GC = true, MaxGCPauseMillis = 200ms, InitiatingHeapOccupancyFraction = 0.75
        |    ReservedCodeCacheSize = 64M, MaxMetaspaceSize = 256m, ErrorFile = err.log, CompileCommand = [a, b] } }
        |milaren.bootstrap.system-properties.app.name = demo""".stripMargin)).withFallback(ConfigFactory.load())
    val args = RunConfig(config).args
    // Heap options come first, xmx = 64m giving both -Xms and -Xmx as 64 × 1024 × 1024 = 67108864
    // bytes, then system properties, then GC logging.
    assertEquals(Seq("-Xms67108864", "-Xmx67108864", "-Dapp.name=demo", "-Xloggc:/tmp/gc.log", "-verbose:gc"), args.take(5))
    assertEquals("com.example.Main", args.last)
    // Extended options may come in any order, hence the set. A true value becomes -XX:+Name,
    // durations become milliseconds and sizes become bytes (256m is 268435456). A list gives one
    // option per element.
    assertEquals(Set("-XX:+UseG1GC", "-XX:MaxGCPauseMillis=200", "-XX:InitiatingHeapOccupancyFraction=0.75",
      "-XX:ReservedCodeCacheSize=67108864", "-XX:MaxMetaspaceSize=268435456", "-XX:ErrorFile=err.log", "-XX:CompileCommand=a", "-XX:CompileCommand=b"),
      args.slice(5, args.size - 1).toSet)
    val minutes = config.withFallback(ConfigFactory.parseString("milaren.bootstrap.system-properties.ttl = 5m"))
    // A duration value like 5m is passed as milliseconds, 300000.
    assertTrue(RunConfig(minutes).args.contains("-Dttl=300000"))

    val listProperty = config.withFallback(ConfigFactory.parseString("milaren.bootstrap.system-properties.list = [a, b]"))
    // A list has no single value for a system property, so building the arguments throws.
    try { RunConfig(listProperty).args; fail() } catch { case _: UnsupportedOperationException => }
  }

  @Test def mainPrintsTheArgumentsAlone(): Unit = {
    val dir = Files.createTempDirectory("managed")
    ConfigLoaderTest.write(dir, "svc.conf", ConfigLoaderTest.moduleConfig(""))
    val stdout = System.out
    val captured = new ByteArrayOutputStream()
    System.setOut(new PrintStream(captured))
    // main loads its config through ConfigLoader, so the managed directory and host are given as
    // properties for the call.
    try ConfigLoaderTest.withProperties("milaren.managed.config" -> dir.toString,
      "milaren.environment.hostname" -> "myhost", "milaren.environment.module" -> "svc") {
      RunConfig.main(Array())
    } finally System.setOut(stdout)
    // With only moduleConfig's defaults, the output is the heap options and the main class.
    assertEquals("-Xms67108864\n-Xmx67108864\ncom.example.Main", captured.toString)
  }
}
