/*
 * Renders each business event as one JSON object line and logs it at info with a SPLUNK marker
 * through a dedicated Logback context. The caller's payload is merged over the four required
 * fields, and every value is written as its raw JSON text.
 */
package eu.milaren.businesslog

import org.joda.time.format.ISODateTimeFormat
import org.joda.time.ReadableInstant
import org.slf4j.MarkerFactory
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import ch.qos.logback.core.util.StatusPrinter
import org.slf4j.ILoggerFactory

object LogbackBusinessLog {
  val SplunkMarker = MarkerFactory.getMarker("SPLUNK")

  def apply(module: String, context: ILoggerFactory = customClasspathContext("/logback-splunk.xml")) =
    new LogbackBusinessLog(module, context)

  /**
   * Builds a LoggerContext apart from the default SLF4J one, configured from the classpath
   * resource, and prints Logback status only when configuration reported errors or warnings.
   */
  def customClasspathContext(logbackConfig: String): ILoggerFactory = {
    val ctx = new LoggerContext()
    val configurator = new JoranConfigurator()
    configurator.setContext(ctx)
    configurator.doConfigure(getClass.getResource(logbackConfig))
    StatusPrinter.printInCaseOfErrorsOrWarnings(ctx)
    ctx
  }
}

class LogbackBusinessLog(module: String, context: ILoggerFactory, loggerName: String = "splunk") extends BusinessLog {
  val splunkLogger = context.getLogger(loggerName)

  val timestampFormat = ISODateTimeFormat.basicDateTime.withZoneUTC

  private def renderEvent(name: String, eventId: String, timestamp: ReadableInstant, payload: Seq[(String, RawJsonValue)]): String = {
    val required = Map[String, RawJsonValue](
      "timestamp" -> timestamp,
      "name" -> name,
      "event_id" -> eventId,
      "module" -> module)
    // A payload entry with a required key replaces it, e.g. a payload "module" entry overrides the
    // constructor's module.
    val allFields = required ++ payload
    val renderedFields = for {
      (field, value) <- allFields
    } yield s""""$field":${value.raw}"""
    s"{${renderedFields.mkString(",")}}"
  }

  override def logFullEvent(name: String, eventId: String, timestamp: ReadableInstant, payload: Seq[(String, RawJsonValue)]): Unit = {
    val rendered = renderEvent(name, eventId, timestamp, payload)
    splunkLogger.info(LogbackBusinessLog.SplunkMarker, rendered)
  }
}
