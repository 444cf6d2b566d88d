/*
 * Tests the monitor client against the in-memory MonitorServer on the loopback interface, then
 * reads back what that server stored through GET and checks the incidents and requests it
 * recorded. Every server is made through start, which keeps it in servers so the @After method
 * stops it and then terminates the shared actor system. The config method points the client at a
 * given port with a chosen heartbeat interval and compressed requests, and falls back to the
 * loaded defaults. The last test calls JsonOutput's diff rendering directly, with no server.
 */
package eu.milaren.monitor.client

import akka.actor.ActorSystem
import com.typesafe.config.{Config, ConfigFactory}
import eu.milaren.TestSupport._
import eu.milaren.businesslog.RawJsonValue
import eu.milaren.monitor.client.http.akka.Model._
import eu.milaren.monitor.client.http.akka.json.JsonOutput
import monitor.MonitorServer
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{After, Test}
import spray.json._

class MonitorClientTest {
  private val system = ActorSystem("monitor-client-test")
  private var servers = List.empty[MonitorServer]

  @After def stop(): Unit = {
    servers.foreach(_.stop())
    system.terminate()
  }

  /**
   * Port 0 lets the server take any free port, and boundPort tells the real one. Prepending the
   * server to servers makes sure stop() reaches it after the test.
   */
  private def start(port: Int = 0) = {
    val server = new MonitorServer(port)
    servers ::= server
    server
  }

  /**
   * The heartbeat string goes into HOCON unquoted as a duration, such as "300ms". Module svc on
   * hostname host is the name "svc@host" that the URLs and incident assertions use.
   */
  private def config(port: Int, heartbeat: String): Config = ConfigFactory.parseString(
    s"""milaren.environment { module = svc, hostname = host }
       |milaren.monitor.http { enabled = true, url = "http://localhost:$port", heartbeat-interval = $heartbeat
       |  compress-requests = true }""".stripMargin).withFallback(ConfigFactory.load())

  private def module(server: MonitorServer) =
    httpGet(s"http://localhost:${server.boundPort}/modules/svc@host").map(_.parseJson.asJsObject.fields)

  @Test def sendsTheModuleItsIncidentsAndHeartbeats(): Unit = {
    val server = start()
    val client = MonitorClient.fromConfig(config(server.boundPort, "300ms"))(system)
    val kept = client.indicator("db", Some("main"), "storage", "db")
    kept.setStatus(IndicatorStatus.Ok, "Up", "fine", "health")
    // The queue indicator is removed right after its status is set, so the server should end with
    // only the db indicator. The one-element Seq pattern below throws a MatchError if there are
    // more or fewer.
    client.indicator("queue", "queue").setStatus(IndicatorStatus.Warning, "Slow", "lagging", "health").remove()
    // The second status on the same indicator must win: the assertions expect Error/Down, not
    // Ok/Up.
    kept.setStatus(IndicatorStatus.Error, "Down", "no connection", "health")
    client.setProperty("version", "1.0")
    client.setProperty("limits", Map("max" -> 5))
    client.reportIncident("crash", "k1", "Worker died", "stack")

    eventually {
      val fields = module(server).get
      val Seq(indicator) = fields("indicators").asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
      assertEquals(JsArray(JsString("storage"), JsString("db")), indicator("path"))
      assertEquals(JsString("db"), indicator("type"))
      assertEquals(JsString("main"), indicator("resourceId"))
      val state = indicator("state").asJsObject.fields
      assertEquals(Seq("Error", "Down", "health", "no connection").map(JsString(_)),
        Seq("status", "statusName", "statusType", "description").map(state))
      assertEquals("""{"limits":{"max":5},"version":"1.0"}""".parseJson, fields("properties"))
      // The server's handler runs inside the server's own lock on the HTTP thread, so the buffers
      // are read under that same lock.
      val incident = server.synchronized(server.incidents.head).fields
      assertEquals(Seq("svc@host", "crash", "k1", "Worker died", "stack").map(JsString(_)),
        Seq("module", "type", "key", "subject", "message").map(incident))
      assertTrue(server.synchronized(server.requests.count(_._1 == "PUT")) >= 3)
    }
    client.shutdown()
  }

  @Test def sendsTheWholeModuleAfterAFailedRequest(): Unit = {
    val first = start()
    val port = first.boundPort
    val client = MonitorClient.fromConfig(config(port, "1h"))(system)
    // The module reaches the first server before any property has been set.
    eventually(assertTrue(module(first).isDefined))
    // Stopping the first server makes the client's next request fail. The second server takes the
    // same port, so the client's URL still works, but the new server stores no modules.
    first.stop()
    client.setProperty("a", 1)
    val second = start(port)
    // The new monitor knows nothing of the module, so only a full PUT makes it appear. The change
    // is repeated, since a and b can go out together in a PATCH that fails if the first PUT's
    // answer comes late; the change after that failure must send the whole module.
    eventually { client.setProperty("b", 2); assertEquals("""{"a":1,"b":2}""".parseJson, module(second).get("properties")) }
  }

  @Test def diffHoldsChangedAndRemovedIndicatorsAndChangedProperties(): Unit = {
    def indicator(status: IndicatorStatus) =
      // These indicators differ only in status. The fixed DateTime(0) makes equal statuses give
      // equal states.
      Indicator("db", None, IndicatorState(status, "s", "t", "d", new DateTime(0)))
    // From has a and b as Ok. In to, a turns to Error, b is gone, "same" stays, "changed" goes
    // from 1 to 2, and "added" is new.
    val from = Module(Map(Seq("a") -> indicator(IndicatorStatus.Ok), Seq("b") -> indicator(IndicatorStatus.Ok)),
      Map("same" -> RawJsonValue("1"), "changed" -> RawJsonValue("1")))
    val to = Module(Map(Seq("a") -> indicator(IndicatorStatus.Error)),
      Map("same" -> RawJsonValue("1"), "changed" -> RawJsonValue("2"), "added" -> RawJsonValue("[]")))

    val diff = JsonOutput.renderModuleDiff(from, to).toString(RawJsonValue.propsFormatter).parseJson.asJsObject.fields
    val indicators = diff("indicators").asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
    assertEquals(Set(JsArray(JsString("a")), JsArray(JsString("b"))), indicators.map(_("path")).toSet)
    // A removed indicator is rendered with its path and a null state.
    assertEquals(JsNull, indicators.find(_("path") == JsArray(JsString("b"))).get("state"))
    assertEquals(JsString("Error"), indicators.find(_("path") == JsArray(JsString("a"))).get("state")
      .asJsObject.fields("status"))
    // The unchanged property "same" is left out of the diff.
    assertEquals("""{"changed":2,"added":[]}""".parseJson, diff("properties"))
    // With nothing changed, the diff renders as an empty object.
    assertEquals("{}", JsonOutput.renderModuleDiff(to, to).toString(RawJsonValue.propsFormatter))
  }
}
