/*
 * Status indicator keyed by a path; setStatus returns an Indicator, allowing chaining.
 */
package eu.milaren.monitor.client

trait Indicator {
  def id: Seq[String]

  def setStatus(
    status: IndicatorStatus,
    humanReadableStatus: String,
    message: String,
    clazz: String
  ): Indicator

  def remove(): Unit
}
