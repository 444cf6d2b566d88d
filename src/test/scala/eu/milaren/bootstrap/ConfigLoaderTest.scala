/*
 * Tests ConfigLoader.load against temporary managed and private directories, which it finds
 * through system properties set only for each call. The companion's helpers are shared with the
 * other bootstrap tests. They provide a minimal module config to append to, scoped system
 * properties, and files written with chosen POSIX permissions.
 */
package eu.milaren.bootstrap

import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.{Files, Path}

import com.typesafe.config.{ConfigException, ConfigFactory}
import org.junit.Assert._
import org.junit.Test

object ConfigLoaderTest {
  /**
   * The required environment and bootstrap settings for module svc on host myhost; extra is
   * appended last, so it can add or override keys.
   */
  def moduleConfig(extra: String): String =
    s"""milaren.environment { module = svc, hostname = myhost, environment = test, work-dir = /tmp }
       |milaren.bootstrap { main-class = com.example.Main, jvm-options.xmx = 64m
       |  module-info { team = team, project = project } }
       |$extra""".stripMargin

  def withProperties[T](properties: (String, String)*)(block: => T): T = {
    // Config caches the system properties it has read.
    properties.foreach { case (k, v) => System.setProperty(k, v) }
    // Invalidated after setting and again after clearing, so neither the block nor later tests see
    // stale properties.
    ConfigFactory.invalidateCaches()
    try block finally {
      properties.foreach { case (k, _) => System.clearProperty(k) }
      ConfigFactory.invalidateCaches()
    }
  }

  /**
   * Defaults to owner-only read and write, and returns the written file's path.
   */
  def write(dir: Path, name: String, content: String, permissions: String = "rw-------"): Path =
    Files.setPosixFilePermissions(Files.write(dir.resolve(name), content.getBytes),
      PosixFilePermissions.fromString(permissions))
}

class ConfigLoaderTest {
  import ConfigLoaderTest._

  private val managed = Files.createTempDirectory("managed")
  private val secret = Files.createTempDirectory("private")

  /**
   * The private directory property is only set when one is given.
   */
  private def load(host: String = "myhost", privateDir: Option[Path] = None) =
    withProperties(Seq("milaren.managed.config" -> managed.toString, "milaren.environment.hostname" -> host,
      "milaren.environment.module" -> "svc") ++ privateDir.map("milaren.managed.private" -> _.toString): _*) {
      ConfigLoader.load()
    }

  @Test def prefersTheHostFileThenThePrivateConfig(): Unit = {
    write(managed, "svc.conf", "x = plain, y = plain")
    write(managed, "svc@myhost.conf", "x = host, y = host")
    assertEquals("host", load().getString("x"))
    assertTrue(load().getString(ConfigLoader.ManagedConfigPath).endsWith("svc@myhost.conf"))
    assertEquals("plain", load(host = "other").getString("x"))

    write(secret, "svc.conf", "x = private")
    // The private file overrides x only; y still comes from the host file.
    val withPrivate = load(privateDir = Some(secret))
    assertEquals(("private", "host"), (withPrivate.getString("x"), withPrivate.getString("y")))

    // A group-readable file in the private directory makes the load fail, even though it isn't the
    // module's file.
    write(secret, "other.conf", "", "rw-r-----")
    val refused = try { load(privateDir = Some(secret)); "" } catch { case e: ConfigException => e.getMessage }
    assertTrue(refused, refused.contains("Incorrect private config permissions"))
  }

  @Test def failsWithoutModuleFileAndFallsBackWithoutManagedDir(): Unit = {
    // Each test gets its own empty temporary directories, so no module file is found here.
    val missing = try { load(); "" } catch { case e: ConfigException => e.getMessage }
    assertTrue(missing, missing.contains("Managed config required"))
    // Without the managed-config property set, the loader falls back to a config naming
    // fallback-module.
    assertEquals("fallback-module", ConfigLoader.load().getString("milaren.environment.module"))
  }
}
