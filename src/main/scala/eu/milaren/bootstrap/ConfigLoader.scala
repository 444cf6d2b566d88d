/*
 * Builds the application's Typesafe Config. When the milaren.managed.config property is set, it
 * picks the host-specific or module-wide file from that directory and layers the module's private
 * file over it, after checking permissions on the private directory. It then records the chosen
 * file's path and puts reference-overrides.conf beneath. Otherwise it parses application.conf over
 * the same overrides. Either way the result passes through ConfigFactory.load, which adds system
 * properties and reference defaults.
 */
package eu.milaren.bootstrap

import java.nio.file.{FileSystems, FileVisitResult, FileVisitor, Files, Path}
import java.nio.file.attribute.{BasicFileAttributes, PosixFilePermission, PosixFilePermissions}

import com.typesafe.config._
import com.typesafe.scalalogging.StrictLogging

import scala.collection.immutable
import scala.collection.JavaConverters._

/*
  load private config $module.conf from the milaren.managed.private directory
  load managed config $module@$hostname.conf
    or $module.conf from the milaren.managed.config directory
  load reference-overrides.conf defaults
 */
object ConfigLoader extends StrictLogging {
  private def parseOptions: ConfigParseOptions =
    // Forbidding missing files makes parseFile and parseResources throw on an absent file; the
    // prepended includer carries that rule into include statements.
    ConfigParseOptions.defaults.setAllowMissing(false).prependIncluder(new EnforcingExistenceIncluder)

  private def requiredProperty(name: String) =
    sys.props.getOrElse(name, throw new IllegalArgumentException(s"Property $name not found"))

  private def verifyPrivateConfigPermissions(configDir: Path): Unit = {
    // The walk follows links to unlimited depth, so only regular files reach visitFile;
    // directories pass unchecked, and any visit failure is rethrown and aborts loading.
    Files.walkFileTree(
      configDir,
      Set(java.nio.file.FileVisitOption.FOLLOW_LINKS).asJava,
      Int.MaxValue,
      new FileVisitor[Path] {
        override def visitFileFailed(file: Path, exc: java.io.IOException) = throw exc

        override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult = {
          val rwPerms = immutable.Set(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
          val filePermissions = Files.getPosixFilePermissions(file)

          // Example: rw-r----- leaves GROUP_READ as extra and throws, while r-------- leaves
          // nothing and passes.
          val extraPermissions = filePermissions.asScala.toSet -- rwPerms
          if (!extraPermissions.isEmpty) {
            throw new ConfigException.Generic(
              s"Incorrect private config permissions for $file, expecting rw------- or r--------, got ${PosixFilePermissions.toString(filePermissions)}")
          }
          FileVisitResult.CONTINUE
        }

        override def preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
          FileVisitResult.CONTINUE

        override def postVisitDirectory(dir: Path, exc: java.io.IOException): FileVisitResult =
          FileVisitResult.CONTINUE
      }
    )
  }

  private def resolvePath(path: Path) = path.toAbsolutePath.toRealPath()

  private def loadPrivateConfig(moduleName: String): Config =
    // An unset property or a missing $moduleName.conf both yield an empty config, but the
    // permission check still runs whenever the property is set.
    sys.props.get("milaren.managed.private").flatMap(privateConfigDir => {
      val confDir = resolvePath(FileSystems.getDefault.getPath(privateConfigDir))
      verifyPrivateConfigPermissions(confDir)
      val configFile = confDir.resolve(s"$moduleName.conf").toFile
      if (configFile.exists()) {
        Some(ConfigFactory.parseFile(configFile, parseOptions))
      } else
        None
    }).getOrElse(ConfigFactory.empty())

  private def loadReferenceOverrides(): Config =
    ConfigFactory.parseResources("reference-overrides.conf", parseOptions.setAllowMissing(true))

  /**
    * @return loaded config file if managed config exists otherwise None
    */
  private def loadManagedConfig(): Option[Config] = sys.props.get("milaren.managed.config").map(configDir => {
    val realPath = resolvePath(FileSystems.getDefault.getPath(configDir))

    val host = requiredProperty("milaren.environment.hostname")
    val module = requiredProperty("milaren.environment.module")
    val configFiles = for {
      // The host-specific name comes first, so headOption prefers it when both files exist.
      filename <- Seq(s"$module@$host.conf", s"$module.conf")
      file = realPath.resolve(filename).toFile
      if file.exists()
    } yield file

    configFiles.headOption.map(file => {
      logger.trace(s"Loading managed config from $file")
      val parsedConfig = ConfigFactory.parseFile(file, parseOptions)

      // Private keys win over the managed file. The path key is then forced to the chosen file,
      // replacing any value either file set. Reference overrides fill only keys still missing.
      val assembledConfig = loadPrivateConfig(module)
        .withFallback(parsedConfig)
        .withValue(ManagedConfigPath, ConfigValueFactory.fromAnyRef(file.getAbsolutePath))
        .withFallback(loadReferenceOverrides())

      ConfigFactory.load(assembledConfig)
    }).getOrElse(throw new ConfigException.Generic(s"Managed config required but configs not found"))
  })

  private def loadFallbackConfig(): Config = {
    logger.trace("Loading fallback config from application.conf")
    val parsedConfig = ConfigFactory.parseResources("application.conf", parseOptions)

    ConfigFactory.load(parsedConfig.withFallback(loadReferenceOverrides()))
  }

  /**
   * Fallback applies only when milaren.managed.config is unset; set but without matching files,
   * loading throws.
   */
  def load(): Config = loadManagedConfig().getOrElse(loadFallbackConfig())

  // noinspection ComparingUnrelatedTypes
  private class EnforcingExistenceIncluder(private[this] val next: ConfigIncluder) extends ConfigIncluder {
    /**
     * Used by prependIncluder with no delegate yet; the library supplies one later through
     * withFallback.
     */
    def this() = this(null)

    override def include(context: ConfigIncludeContext, what: String): ConfigObject = {
      val newContext = new ConfigIncludeContext {
        override def relativeTo(filename: String): ConfigParseable = context.relativeTo(filename)
        // Each include is parsed with missing files forbidden, whatever the including file
        // requested.
        override def parseOptions(): ConfigParseOptions = context.parseOptions.setAllowMissing(false)
        // Returning this drops any attempt to change the options, so the forced setting cannot be
        // undone.
        override def setParseOptions(options: ConfigParseOptions): ConfigIncludeContext = this
      }
      next.include(newContext, what)
    }

    override def withFallback(fallback: ConfigIncluder): ConfigIncluder =
      // next is null in constructor
      if (fallback == next) this
      else new EnforcingExistenceIncluder(fallback)
  }

  /**
   * Set only by the managed path, holding the absolute path of the file that was loaded.
   */
  val ManagedConfigPath: String = "milaren.bootstrap.managed-config-path"

}
