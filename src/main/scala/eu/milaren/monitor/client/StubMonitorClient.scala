/*
 * MonitorClient implementation that sends nothing anywhere: every call is written to the info log
 * instead, and shutdown does nothing. Indicators it creates hold no state, and their id is just
 * the given path. The clazz and resourceId passed to indicator are ignored.
 */
package eu.milaren.monitor.client
import com.typesafe.scalalogging._
import eu.milaren.businesslog.RawJsonValue

object StubMonitorClient extends MonitorClient with StrictLogging {
  override def reportIncident(`type`: String, key: String, subject: String, message: String): Unit =
    logger.info(s"Incident: ${`type`} $key $subject\n$message")

  override def indicator(clazz: String, resourceId: Option[String], path: String*): Indicator = new Indicator {
    override def id = path
    // Joins the path with dots, so Seq("db", "pool") is logged as db.pool.
    private def stringId = id.mkString(".")

    override def setStatus(
      status: IndicatorStatus, humanReadableStatus: String,
      message: String, clazz: String
    ) = {
      logger.info(s"Indicator $stringId: $status $clazz ${humanReadableStatus} ${message}")
      // Returns the same indicator so calls can chain.
      this
    }

    override def remove(): Unit =
      logger.info(s"Removing indicator $stringId")
  }

  override def setProperty(name: String, value: RawJsonValue): Unit =
    logger.info(s"Setting property $name to ${value.raw}")

  override def shutdown(): Unit = ()
}
