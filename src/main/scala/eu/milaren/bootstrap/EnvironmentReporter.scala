/*
 * Collects facts about the running process and records them as properties on the monitor client.
 * It scans every META-INF/MANIFEST.MF visible to the class loader and keeps those served from jars
 * whose file names split into group, artifact, version and classifier. The jar tagged "main"
 * supplies the module's identity and its build attributes. All matched jars feed a
 * moduleId-to-version map. Config values, VM details and host details are reported separately, and
 * report runs the four steps against one Environment.
 */
package eu.milaren.bootstrap

import java.io.File
import java.net.{InetAddress, JarURLConnection, URL, URLDecoder}

import eu.milaren.monitor.client.MonitorClient

private[bootstrap] object EnvironmentReporter {
  // Distribution jar names look like groupId#artifactId#version#classifier.jar
  private val DistJarFileRegex = "^(.+?)#(.+?)#(.+?)#(.*?)\\.jar$".r

  private case class MavenDescriptor(groupId: String,
                                     artifactId: String,
                                     version: String,
                                     main: Boolean,
                                     buildProperties: Map[String, String] = Map()) {
    require(groupId != null)
    require(artifactId != null)
    require(version != null)

    def moduleId = s"$groupId:$artifactId"
  }

  /**
   * The "main" case must stay before the catch-all case. For example, "com.acme#app#1.4#main.jar"
   * yields main = true, "com.acme#lib#2.0#sources.jar" yields main = false, and a plain "app.jar"
   * yields None.
   */
  private def descriptorFromFilename(filename: String): Option[MavenDescriptor] = {
    filename match {
      case DistJarFileRegex(groupId, artifactId, version, "main") =>
        Some(MavenDescriptor(groupId, artifactId, version, main = true))

      case DistJarFileRegex(groupId, artifactId, version, _) =>
        Some(MavenDescriptor(groupId, artifactId, version, main = false))

      case _ => None
    }
  }

  private def libraryEntry(manifestUrl: URL): Option[MavenDescriptor] = {
    import scala.util.control.Exception.nonFatalCatch

    // Any non-fatal exception while opening or reading the manifest becomes None, so one
    // unreadable jar skips only that entry; flatten then merges the nested Option.
    nonFatalCatch.opt {
      manifestUrl.openConnection() match {
        case jarURLConnection: JarURLConnection =>
          // The jar path comes from a URL, so it is decoded here; a '#' in the file name arrives
          // as "%23" and the regex only matches after decoding.
          val fileName = URLDecoder.decode(new File(jarURLConnection.getJarFileURL.getPath).getName, "UTF-8")
          val buildProps = monitorProperties(jarURLConnection)
          descriptorFromFilename(fileName).map(_.copy(buildProperties = buildProps))

        case _ => None
      }
    }.flatten
  }

  private val manifestToMonitorProps = Map(
    "Build-Number" -> "ci-build-number",
    "Build-Tag" -> "ci-build-tag",
    "Build-Url" -> "ci-build-url",
    "Git-Commit" -> "git-commit",
    "Git-Url" -> "git-url")

  private def monitorProperties(jarURLConnection: JarURLConnection): Map[String, String] = {
    val attributes = jarURLConnection.getManifest.getMainAttributes
    for {
      (manifestKey, propertyKey) <- manifestToMonitorProps
      // Option absorbs a missing attribute (null), and empty values are dropped, so only non-empty
      // manifest entries become monitor properties.
      value <- Option(attributes.getValue(manifestKey))
      if value != ""
    } yield propertyKey -> value
  }

  private def libraryMavenDescriptors: Seq[MavenDescriptor] = {
    import scala.collection.JavaConverters._

    this.getClass
      .getClassLoader
      .getResources("META-INF/MANIFEST.MF")
      .asScala
      .toSeq
      .flatMap(libraryEntry(_).toSeq)
  }

  private def reportLibraryVersions(monitor: MonitorClient): Unit = {
    val libraryDescriptors = libraryMavenDescriptors

    // If several jars are tagged main, only the first in class-loader resource order is reported.
    libraryDescriptors.find(_.main).foreach { mainJar =>
      monitor.setProperty("javaModuleArtifact", mainJar.moduleId)
      monitor.setProperty("moduleVersion", mainJar.version)
      for ((k, v) <- mainJar.buildProperties) {
        monitor.setProperty(k, v)
      }
    }

    // With duplicate moduleIds, toMap keeps the version of the later jar.
    val libraryVersions = libraryDescriptors
      .map { d =>
        d.moduleId -> d.version
      }
      .toMap

    monitor.setProperty("javaLibraries", libraryVersions)
  }

  def reportVMInfo(monitor: MonitorClient): Unit = {
    // javaVM is set only when both java.version and java.vendor exist.
    sys.props.get("java.version").foreach { version =>
      sys.props.get("java.vendor").foreach { vendor =>
        monitor.setProperty("javaVM", Map(
          "vendor" -> vendor,
          "version" -> version,
        ))
      }
    }
  }

  def reportConfigInfo(environment: Environment): Unit = {
    // The path is checked first because getString fails on a missing path.
    if (environment.config.hasPath(ConfigLoader.ManagedConfigPath)) {
      environment.monitor.setProperty(
        "managedConfigPath",
        environment.config.getString(ConfigLoader.ManagedConfigPath)
      )
    }
  }

  def reportModuleInfo(environment: Environment): Unit = {
    val monitor = environment.monitor

    // Both team and project must exist under milaren.bootstrap.module-info, or this step fails.
    for (metadata <- Seq("team", "project")) {
      monitor.setProperty(
        metadata,
        environment.config.getConfig("milaren.bootstrap.module-info").getString(metadata)
      )
    }

    monitor.setProperty("environment", environment.config.getString("milaren.environment.environment"))
    monitor.setProperty("fullHostname", InetAddress.getLocalHost.getHostName)
    monitor.setProperty("moduleName", environment.module)
    monitor.setProperty("shortHostname", environment.hostname)
  }

  def report(environment: Environment): Unit = {
    reportLibraryVersions(environment.monitor)
    reportVMInfo(environment.monitor)
    reportConfigInfo(environment)
    reportModuleInfo(environment)
  }
}
