package eu.milaren.bootstrap

import java.io.{OutputStream, PrintStream}
import java.util.concurrent.TimeUnit
import java.security.Security

import com.typesafe.config.{Config, ConfigException}
import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.util.control.Exception.catching

/** A set of options parsed from a typesafe Config file, designed to produce
 * equivalent JVM arguments from a typed configuration file
 *
 * @param config config type-safe config object
 */
class RunConfig(config: Config) {
  import RunConfig.ConfigValue
  import RunConfig.ConfigValue._

  /**
   * Both -Xms and -Xmx get the same plain byte count. For example, 1g gives -Xms1073741824.
   */
  private val xmx = config.getBytes("jvm-options.xmx")

  private val extendedOpts = config.getConfig("jvm-options.extended")

  private val mainClass = config.getString("main-class")

  private val properties = config.getConfig("system-properties")

  private val gcLogPath =
    if (config.getBoolean("jvm-options.gc-log.enabled"))
      Some(config.getString("jvm-options.gc-log.path"))
    else None

  /** Properly wrap any value into a ConfigValue instance */
  private def extractValue[A](extractor: => A, mapper: A => ConfigValue) = {
    // Only type and value errors fall through to the next extractor. A missing key still throws.
    val value = catching(classOf[ConfigException.WrongType],
      classOf[ConfigException.BadValue]).opt(extractor)
    value.map(mapper)
  }

  /** Extract a Double value from Config, ensuring that it wouldn't have been
   * possible to extract it as a String. Required because extracting Double
   * from the Config will succeed if the value is a String looking like a number.
   *
   * @param config config type-safe config object
   * @param key value key
   * @return double value
   */
  private def extractOnlyDouble(config: Config, key: String) = {
    // getString also succeeds for numbers, so the textual form is checked. "0.75" becomes a
    // Double, while "10" and "1e3" are rejected here and tried as a later type.
    val str = config.getString(key)

    // Avoid matching Longs - they must be extracted as Longs since otherwise
    // large values will lose precision during conversion to a Double
    if (str.contains(".") && str.matches("[-.\\s0-9]+")) {
      config.getDouble(key)
    } else {
      throw new ConfigException.BadValue(key,
        s"$str doesn't look like a double")
    }
  }

  /** Automatically determines the config value type and extracts it properly.
   * Byte values are interpreted as 64-bit integers, duration values are
   * interpreted as numbers of milliseconds.
   *
   * @param config config type-safe config object
   * @param key value key
   * @return wrapped value
   */
  private def smartExtractValue(config: Config, key: String, jvmOption: Boolean = false) = {
    // Order matters: the first extraction that succeeds wins. Strings come late because almost any
    // scalar reads as a string. Elsewhere a value readable as a duration is never tried as bytes,
    // but a JVM option reads "m" as megabytes, as the JVM does: 256m is 268435456, not 256
    // minutes. A plain integer such as 100 comes out as LongValue(100).
    lazy val bytes = extractValue(config.getBytes(key), (l: java.lang.Long) => LongValue(l))
    val result = extractValue(config.getBoolean(key), BoolValue)
      .orElse(extractValue(extractOnlyDouble(config, key), DoubleValue))
      .orElse(if (jvmOption) bytes else None)
      .orElse(extractValue(
        config.getDuration(key, TimeUnit.MILLISECONDS), LongValue))
      .orElse(bytes)
      .orElse(extractValue(config.getString(key), StringValue))
      .orElse(extractValue(
        config.getStringList(key).asScala, StringListValue))

    // This is reached only when every extractor failed, for example when the value is a nested
    // object.
    result.getOrElse(throw new IllegalArgumentException(
      s"Couldn't convert key $key: invalid value ${config.getValue(key)}"))
  }

  /** Produce extended VM options, using -XX flags with support for more complex
   * value types.
   *
   * @return a sequence of VM arguments
   */
  private def extendedArgs: Seq[String] = for {
    // Only the top-level keys under extended are used. A nested object there makes
    // smartExtractValue throw.
    key  <- extendedOpts.root.asScala.keys.toSeq
    flag <- smartExtractValue(extendedOpts, key, jvmOption = true).vmFlags(key)
  } yield flag

  /** Produce -Xloggc and -verbose:gc options if the GC logging is enabled.
   *
   * @return a sequence of VM arguments (either zero or two of them)
   */
  private def gcArgs: Seq[String] = gcLogPath.toSeq.flatMap(
    path => Seq(s"-Xloggc:$path", "-verbose:gc"))

  /** Produce all properties out of a given Config
   *
   * @param config config type-safe config object
   * @return a sequence of key-value pairs
   */
  private def extractProperties(config: Config) = for {
    // entrySet yields flattened dotted paths, so a nested property a { b = 1 } becomes -Da.b=1.
    entry <- config.entrySet().asScala.toSeq
  } yield entry.getKey -> smartExtractValue(config, entry.getKey)

  /** Produce -D property definitions */
  private def propertyArgs: Seq[String] = for {
    (key, value) <- extractProperties(properties)
  } yield value.propertyDefinition(key)

  /** Set predefined security properties */
  def initSecurityProperties() {
    val logger = Logger(LoggerFactory.getLogger(getClass))

    for {
      (key, value) <- extractProperties(config.getConfig("security-properties"))
    } {
      val effectiveValue = value.securityPropertyDefinition
      logger.warn(s"Overriding security property $key: $effectiveValue")
      // This changes the JVM-wide security property for the rest of the process.
      Security.setProperty(key, effectiveValue)
    }
  }

  /** Produce the full set of VM arguments including -Xms, -Xmx, -D, -XX and the
   * main class name.
   */
  def args: Seq[String] = Seq(s"-Xms$xmx", s"-Xmx$xmx") ++ propertyArgs ++
    gcArgs ++ extendedArgs :+ mainClass
}

object RunConfig {
  /** A useful subset of Scala-style nicely typed configuration values */
  private sealed trait ConfigValue {
    /** Produces a sequence of -XX flags for a given JVM option */
    def vmFlags(name: String): Seq[String]

    /** Produces a -D property definition for a given system property value */
    def propertyDefinition(name: String): String

    /** Produces a configuration value for a given Java security property value */
    def securityPropertyDefinition: String
  }

  private sealed trait PrimitiveValue[A] extends ConfigValue {
    def value: A
    def vmFlags(name: String) = Seq(s"-XX:$name=$value")
    def propertyDefinition(name: String) = s"-D$name=$value"
    def securityPropertyDefinition = value.toString
  }

  private object ConfigValue {
    case class BoolValue(value: Boolean) extends PrimitiveValue[Boolean] {
      override def vmFlags(name: String) =
        // A boolean option x gives -XX:+x for true and -XX:-x for false, never -XX:x=true.
        Seq(if (value) s"-XX:+$name" else s"-XX:-$name")
    }
    case class LongValue(value: Long)     extends PrimitiveValue[Long]
    case class DoubleValue(value: Double) extends PrimitiveValue[Double]
    case class StringValue(value: String) extends PrimitiveValue[String]
    case class StringListValue(values: Seq[String]) extends ConfigValue {
      /**
       * A list gives one repeated -XX flag per element, in list order.
       */
      def vmFlags(name: String) = values.map(v => s"-XX:$name=$v")
      def propertyDefinition(name: String) =
        // A list can't be expressed as a single -D property, so argument generation fails on it.
        throw new UnsupportedOperationException(
          s"Multiple property values for property $name")
      def securityPropertyDefinition = values.mkString(", ")
    }
  }

  /** Create a RunConfig object given typesafe config options
   *
   * @param config config type-safe config object
   * @return a new RunConfig instance
   */
  def apply(config: Config): RunConfig =
    // All keys read by RunConfig are relative to milaren.bootstrap.
    new RunConfig(config.getConfig("milaren.bootstrap"))

  /** Print the resolved config args to a given print stream */
  private def printArgs(output: PrintStream): Unit = {
    val config = RunConfig(ConfigLoader.load())
    // There is one argument per line and no trailing newline.
    output.print(config.args.mkString("\n"))
  }

  /** Prints the resolved config params on separate lines, so that it can be
   * captured. We must ensure that nothing else is printed to stdout since
   * this output will then be used to parametrize the Java call.
   *
   * @param args ignored
   */
  def main(args: Array[String]) {
    // Suppressing all stdout output during options resolution
    val output = System.out
    // The real stdout is saved first. Anything printed while loading is discarded, so only the
    // argument list reaches the captured output.
    System.setOut(new PrintStream(new OutputStream {
      override def write(b: Int) = ()
    }))
    printArgs(output)
  }
}
