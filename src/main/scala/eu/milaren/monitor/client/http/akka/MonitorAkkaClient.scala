/*
 * Implements MonitorClient by turning every call into a message to one actor, which owns the
 * module's indicators and properties and mirrors them to the monitor over HTTP. The actor sends a
 * full PUT when it doesn't know what the monitor holds or a heartbeat is due, and otherwise a
 * PATCH with the diff from the last acknowledged module. It starts no module request while one is
 * in flight. Incidents are posted directly. Each request fails on a non-success status or after
 * the request timeout, and failures are logged.
 */
package eu.milaren.monitor.client.http.akka

import java.util.concurrent.TimeoutException

import akka.actor.{Actor, ActorRefFactory, PoisonPill, Props}
import akka.http.scaladsl.Http
import akka.http.scaladsl.coding.Coders
import akka.http.scaladsl.model._
import akka.http.scaladsl.settings.ConnectionPoolSettings
import akka.pattern.after
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.businesslog.RawJsonValue
import eu.milaren.monitor.client.{IndicatorStatus, MonitorClient, Indicator => ClientIndicator}
import eu.milaren.monitor.client.http.akka.AkkaClient.ClientSettings
import eu.milaren.monitor.client.http.akka.Model._
import eu.milaren.monitor.client.http.akka.json.JsonOutput
import org.joda.time.DateTime

import scala.concurrent.Future
import scala.concurrent.duration.Duration
import scala.util.parsing.json.JSONObject

object MonitorAkkaClient {
  /**
   * Carries a function, not a new module, so each change is applied to the actor's current module
   * in message order and callers never read the actor's state.
   */
  private case class Update(change: Module => Module)
  private case class Report(incident: Incident)
  private case object Heartbeat
  /**
   * Sent back to the actor when a module request completes, with the module as it was when the
   * request began, so state is only changed inside receive.
   */
  private case class Synced(module: Module, succeeded: Boolean)

  /**
   * Starts the actor once; the returned client and its indicators only send messages to it, so
   * they can be called from any thread.
   */
  def apply(settings: ClientSettings)(implicit refFactory: ActorRefFactory): MonitorClient = {
    val actor = refFactory.actorOf(Props(new ModuleActor(settings)))

    new MonitorClient {
      override def indicator(clazz: String, resourceId: Option[String], path: String*): ClientIndicator =
        new ClientIndicator {
          // The path is the indicator's key in the module, so two indicators with the same path
          // replace each other whatever their type or resource.
          override def id: Path = path

          override def setStatus(status: IndicatorStatus, humanReadableStatus: String,
                                 message: String, statusClazz: String): ClientIndicator = {
            // The timestamp is taken when the caller sets the status, not when the actor applies
            // it.
            val state = IndicatorState(status, humanReadableStatus, statusClazz, message, DateTime.now)
            actor ! Update(m => m.copy(indicators = m.indicators + (id -> Indicator(clazz, resourceId, state))))
            this
          }

          // Removing an absent path leaves the module unchanged, so the next sync sends nothing
          // unless a heartbeat is due or the monitor's state is unknown.
          override def remove(): Unit = actor ! Update(m => m.copy(indicators = m.indicators - id))
        }

      override def reportIncident(`type`: String, key: String, subject: String, message: String): Unit =
        // The actor posts each incident at once, even while a module request is in flight.
        actor ! Report(Incident(`type`, key, subject, message, DateTime.now))

      override def setProperty(name: String, value: RawJsonValue): Unit =
        actor ! Update(m => m.copy(properties = m.properties + (name -> value)))

      /** Changes made before are still sent. */
      override def shutdown(): Unit = actor ! PoisonPill
    }
  }

  /**
   * Owns the module. One module request is in flight at a time, so they reach the monitor in
   * order; changes made meanwhile go out in the next diff.
   */
  private class ModuleActor(settings: ClientSettings) extends Actor with StrictLogging {
    import context.dispatcher
    private implicit val system = context.system

    private val moduleUrl = s"${settings.url}/modules/${settings.fullModuleName}"
    private val poolSettings = ConnectionPoolSettings(system).withMaxConnections(settings.maxConnections)
    /**
     * Fires at once and then again after each heartbeatInterval; cancelled in postStop.
     */
    private val heartbeat = system.scheduler.scheduleWithFixedDelay(Duration.Zero, settings.heartbeatInterval, self, Heartbeat)

    private var module = Module(Map.empty, Map.empty)
    /** What the monitor holds, or None when unknown (nothing sent yet, or a request failed) */
    private var sent: Option[Module] = None
    /**
     * Set by each heartbeat and cleared only when a module request starts, so a heartbeat arriving
     * during an in-flight request still forces a PUT afterwards.
     */
    private var heartbeatDue = false
    /**
     * True from the start of a module request until its Synced arrives; meanwhile sync does
     * nothing and Updates just accumulate in module.
     */
    private var inFlight = false

    override def postStop(): Unit = heartbeat.cancel()

    override def receive: Receive = {
      case Update(change) =>
        module = change(module)
        sync()
      case Heartbeat =>
        heartbeatDue = true
        sync()
      case Synced(synced, succeeded) =>
        // Cleared first so the sync below can start the next request.
        inFlight = false
        sent = if (succeeded) Some(synced) else None
        // After a failure the whole module goes out, now if changes are waiting, else with the
        // next change or heartbeat.
        if (succeeded || synced != module) sync()
      case Report(incident) =>
        // Not tied to inFlight or sent; a failed post is only logged, the incident is not retried.
        send(HttpMethods.POST, s"${settings.url}/incidents", JsonOutput.renderIncident(settings.fullModuleName, incident))
    }

    /**
     * Example: after a successful PUT of {a}, adding indicator b sends a PATCH from {a} to {a, b};
     * if that fails, sent becomes None and the next sync sends PUT {a, b}.
     */
    private def sync(): Unit = if (!inFlight) {
      val request = sent match {
        case Some(last) if !heartbeatDue =>
          if (last == module) None else Some(HttpMethods.PATCH -> JsonOutput.renderModuleDiff(last, module))
        case _ => Some(HttpMethods.PUT -> JsonOutput.renderModule(module))
      }
      request.foreach { case (method, body) =>
        // module may change again before the answer returns, so the snapshot is what Synced
        // records as received.
        val snapshot = module
        heartbeatDue = false
        inFlight = true
        // The callback runs outside the actor, so it only sends a message instead of touching
        // state.
        send(method, moduleUrl, body).onComplete(result => self ! Synced(snapshot, result.isSuccess))
      }
    }

    private def send(method: HttpMethod, url: String, body: JSONObject): Future[Unit] = {
      val entity = HttpEntity(ContentTypes.`application/json`, body.toString(RawJsonValue.propsFormatter))
      val request = HttpRequest(method, url, entity = entity)
      // When compressRequests is set, the whole request is gzip-encoded.
      val response = Http().singleRequest(if (settings.compressRequests) Coders.Gzip.encodeMessage(request) else request,
        settings = poolSettings).flatMap { response =>
        // The entity is read in full whatever the status, so the connection is freed and an error
        // status can carry the response body in its exception.
        response.entity.toStrict(settings.requestTimeout).map { strict =>
          if (response.status.isFailure)
            throw new IllegalStateException(s"${response.status}: ${strict.data.utf8String}")
        }
      }
      // Bounds the whole exchange, connecting included, since toStrict's timeout covers only
      // reading the body.
      val timeout = after(settings.requestTimeout, system.scheduler)(
        Future.failed(new TimeoutException(s"No answer within ${settings.requestTimeout}")))
      // Whichever completes first decides the result; the other's outcome is ignored.
      val result = Future.firstCompletedOf(Seq(response, timeout))
      result.failed.foreach(error => logger.warn(s"Monitor request $method $url failed", error))
      result
    }
  }
}
