/*
 * Describes a running service's environment and builds a managed one at startup. An environment
 * exposes a config, a monitor client, a metrics registry and a business log, and reads its module,
 * hostname and directories from fixed config keys. managed() builds an environment from an actor
 * system's config and starts a management server actor. It then reports the environment and
 * registers a JMX bean that writes config snapshots under the work directory, starting with the
 * initial config. mapConfig wraps an environment so that both the cached config and freshly loaded
 * configs pass through one function, while the other services stay shared.
 */
package eu.milaren.bootstrap

import akka.actor.ActorSystem
import com.codahale.metrics.MetricRegistry
import com.typesafe.config.{ConfigValueFactory, Config}
import eu.milaren.businesslog.BusinessLog
import eu.milaren.metrics.MetricsReporting
import eu.milaren.monitor.client.MonitorClient
import eu.milaren.management.ManagementServer
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper.{JMXBeanOperation, JMXBean, JMXBeanWrapper}
import java.lang.management.ManagementFactory
import javax.management.ObjectName
import scala.collection.JavaConverters._
import org.joda.time.format.DateTimeFormat
import java.io.{OutputStreamWriter, FileOutputStream, File}
import org.joda.time.DateTime
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission

/**
 * Holds the environment of the running service.
 */
trait Environment {
  /**
   * Typesafe config object
   */
  def config: Config

  /**
   * Loads config same as config, but load it anew instead of returning cached value.
   */
  def loadConfig(): Config

  /**
   * Monitor client
   */
  def monitor: MonitorClient

  /**
   * Metrics registry
   */
  def metrics: MetricRegistry

  /**
   * Business log
   */
  def businessLog: BusinessLog

  /**
   * Returns current module
   */
  def module: String = {
    // Typesafe Config throws ConfigException.Missing if the key is absent, as it does for the
    // other path keys below.
    config.getString("milaren.environment.module")
  }

  /**
   * Returns running machine hostname
   */
  def hostname: String = {
    config.getString("milaren.environment.hostname")
  }

  /**
   * Working directory (contains logs, work files) for current service.
   */
  def workDir: File = new File(config.getString("milaren.environment.work-dir"))

  /**
   * Data directory for current server
   */
  def dataDir: File = new File(config.getString("milaren.environment.data-dir"))

  /**
   * Creates a new environment which has configuration of the old one mapped by a given function.
   */
  def mapConfig(fn: Config => Config): Environment = {
    // fn runs once here, so config stays stable; loadConfig below reapplies fn to every fresh
    // load.
    val mappedConfig = fn(config)

    new Environment {
      override def config: Config = mappedConfig
      override def loadConfig(): Config = fn(Environment.this.loadConfig())

      // These delegate to the wrapped environment, so the mapped one shares its monitor, metrics
      // and business log instead of building new ones.
      override def monitor: MonitorClient = Environment.this.monitor
      override def metrics: MetricRegistry = Environment.this.metrics
      override def businessLog: BusinessLog = Environment.this.businessLog
    }
  }
}

object Environment {
  trait DefaultEnvironment {
    self: Environment =>

    /**
     * Loaded once during trait initialization and cached, which runs before the mixing class's own
     * vals are set.
     */
    val config = loadConfig()
  }

  def defaultActorSystem(name: String = "default") = {
    // These overrides are layered on top of whatever ConfigLoader returns.
    val config = ConfigLoader.load()
      // forcing daemonic akka system so it wouldn't prevent clean JVM shutdown
      .withValue("akka.daemonic", ConfigValueFactory.fromAnyRef(true))
      .withValue("akka.jvm-exit-on-fatal-error", ConfigValueFactory.fromAnyRef(false))
      .withValue("akka.loggers",
        ConfigValueFactory.fromIterable(Seq("akka.event.slf4j.Slf4jLogger").asJava))

    ActorSystem(name, config)
  }

  @JMXBean
  private class ConfigDumper(environment: Environment)
    extends StrictLogging
  {
    /**
     * The parent directory and file are created first so that permissions are restricted before
     * any content is written; the returned message goes back to the JMX caller.
     */
    private def dumpConfig(config: Config, file: File): String = {
      if (!file.getParentFile.exists()) {
        file.getParentFile.mkdirs()
      }

      if (!file.exists()) {
        file.createNewFile()
      }

      try {
        Files.setPosixFilePermissions(file.toPath, Set(
          PosixFilePermission.OWNER_READ,
          PosixFilePermission.OWNER_WRITE
        ).asJava)
      } catch {
        // File systems without POSIX attributes throw here; the dump still proceeds with default
        // permissions.
        case ex: UnsupportedOperationException =>
          logger.warn(s"Cannot set permissions on $file, carrying on", ex)
      }

      // FileOutputStream truncates, so each dump to an existing name replaces the old content.
      val output = new FileOutputStream(file)
      val writer = new OutputStreamWriter(output)

      try {
        writer.write(config.root.render())
      } finally {
        writer.close()
      }

      s"Dumped config to ${file.getName}"
    }

    /**
     * For a work dir of /srv/app this yields /srv/app/logs/configs; it is computed once, at
     * construction.
     */
    private val dumpDir = environment.workDir.toPath.resolve("logs").resolve("configs").toFile

    @JMXBeanOperation
    def dumpInitialConfig(): String = {
      // Synchronized on the dumper so concurrent JMX invocations write one at a time.
      synchronized {
        dumpConfig(environment.config, new File(dumpDir, "application-initial.conf"))
      }
    }

    @JMXBeanOperation
    def dumpCurrentConfig(): String = {
      synchronized {
        // Second resolution in UTC: two dumps within the same second get the same name, and the
        // later one overwrites the earlier.
        val timestamp = DateTimeFormat.forPattern("yyyy-MM-dd-HH-mm-ss")
          .withZoneUTC()
          .print(new DateTime())
        dumpConfig(environment.loadConfig(), new File(dumpDir, s"application-$timestamp.conf"))
      }
    }
  }

  def managed()(implicit system: ActorSystem = defaultActorSystem()): Environment = {
    val result = {
      RunConfig(system.settings.config).initSecurityProperties()

      val environment: Environment = new Environment {
        // This is the actor system's config, not a fresh load; loadConfig always goes back to
        // ConfigLoader.
        val config = system.settings.config

        override val monitor = MonitorClient.fromConfig(config)

        private val metricsModule = MetricsReporting.fromConfig(config)

        override val metrics: MetricRegistry = metricsModule.registry

        override val businessLog: BusinessLog = BusinessLog.fromConfig(config)

        override def loadConfig(): Config = ConfigLoader.load()
      }

      system.actorOf(ManagementServer.props(environment.monitor, environment.config), "management-server")
      EnvironmentReporter.report(environment)

      environment
    }

    val dumper = new ConfigDumper(result)
    // The MBean server rejects a second registration under the same name, so a second call to
    // managed() in one JVM throws here.
    ManagementFactory.getPlatformMBeanServer.registerMBean(
      new JMXBeanWrapper(dumper),
      new ObjectName("eu.milaren.bootstrap:type=Environment")
    )

    // Writes the snapshot of the config the service started with.
    dumper.dumpInitialConfig()

    result
  }
}
