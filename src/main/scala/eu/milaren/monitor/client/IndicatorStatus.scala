package eu.milaren.monitor.client

/**
 * An indicator's status; its toString goes to the monitor as the state's status.
 */
sealed trait IndicatorStatus

object IndicatorStatus {
  case object Ok extends IndicatorStatus
  case object Warning extends IndicatorStatus
  case object Error extends IndicatorStatus
}
