package eu.milaren.businesslog

import com.typesafe.scalalogging.StrictLogging
import org.joda.time.ReadableInstant

/** Stub business log. Outputs data to standard logger at DEBUG level. */
object StubBusinessLog extends BusinessLog with StrictLogging {
  def logFullEvent(name: String, eventId: String,
                   timestamp: ReadableInstant, payload: Seq[(String, RawJsonValue)]): Unit = {
    // Each payload pair prints as a tuple, space-separated, after timestamp, event id and name.
    logger.debug(s"$timestamp $eventId $name ${payload.mkString(" ")}")
  }
}
