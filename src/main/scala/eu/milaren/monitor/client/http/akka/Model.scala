package eu.milaren.monitor.client.http.akka

import eu.milaren.businesslog.RawJsonValue
import eu.milaren.monitor.client.IndicatorStatus
import org.joda.time.DateTime

/**
 * The module's state as the monitor client keeps it and sends it.
 */
object Model {
  /** An indicator's path, the same as Indicator.id */
  type Path = Seq[String]

  case class IndicatorState(status: IndicatorStatus, statusName: String, statusType: String,
                            description: String, timestamp: DateTime)

  case class Indicator(`type`: String, resourceId: Option[String], state: IndicatorState)

  case class Module(indicators: Map[Path, Indicator], properties: Map[String, RawJsonValue])

  case class Incident(`type`: String, key: String, subject: String, message: String, timestamp: DateTime)

  case class Message(level: IndicatorStatus, `type`: String, subject: String, message: String, timestamp: DateTime)
}
