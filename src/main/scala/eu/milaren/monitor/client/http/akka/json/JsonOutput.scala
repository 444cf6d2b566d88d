/*
 * Renders monitor model values (messages, incidents, modules, indicators and their states) as
 * JSONObject trees keyed by field name. Full module rendering and diff rendering both end in
 * renderModulePartial, which drops empty sections. The diff methods compare two Module snapshots
 * and emit only what changed, giving removed indicators a null state.
 */
package eu.milaren.monitor.client.http.akka.json

import eu.milaren.businesslog.RawJsonValue
import eu.milaren.monitor.client.http.akka.Model._

import scala.util.parsing.json.JSONObject

private[monitor] object JsonOutput {
  def renderMessage(module: String, message: Message) = JSONObject(Map(
    "module" -> module,
    "level" -> message.level.toString,
    "type" -> message.`type`,
    "subject" -> message.subject,
    "message" -> message.message,
    "timestamp" -> message.timestamp)
  )
  def renderIncident(module: String, incident: Incident) = JSONObject(Map(
    "module" -> module,
    "type" -> incident.`type`,
    "key" -> incident.key,
    "subject" -> incident.subject,
    "message" -> incident.message,
    "timestamp" -> incident.timestamp)
  )
  /**
   * tupled lets renderIndicator take each (path, indicator) map entry directly.
   */
  def renderModule(module: Module): JSONObject = renderModulePartial(
    module.indicators.map((renderIndicator _).tupled).toSeq,
    JSONObject(module.properties)
  )
  // Empty or null sections are left out of the rendered object
  def renderModulePartial(indicators: Seq[JSONObject] = Seq(),
                   properties: JSONObject = JSONObject(Map())) = JSONObject {
    // Option turns a null argument into None, so a null or empty section yields no key at all;
    // empty indicators with properties {a:1} render as just {"properties":{"a":1}}.
    val indicatorsField = Option(indicators).filter(_.nonEmpty).map("indicators" -> _)
    val propertiesField = Option(properties).filter(_.obj.nonEmpty).map("properties" -> _)

    Seq(indicatorsField, propertiesField).flatten.toMap
  }
  def renderIndicator(path: Path, indicator: Indicator) = JSONObject(Map(
    "path" -> path,
    "type" -> indicator.`type`,
    "resourceId" -> indicator.resourceId.orNull,
    "state" -> renderState(indicator.state)
  ))
  def renderState(state: IndicatorState) = JSONObject(Map(
    "status" -> state.status.toString,
    "statusName" -> state.statusName,
    "statusType" -> state.statusType,
    "description" -> state.description,
    "timestamp" -> state.timestamp
  ))

  def renderRemovedIndicator(path: Path) = JSONObject(Map(
    "path" -> path,
    "state" -> RawJsonValue.Null
  ))

  def wrapIndicators(renderedIndicators: JSONObject*) = renderModulePartial(renderedIndicators)
  def wrapProperties(props: Map[String, Any]) = renderModulePartial(properties = JSONObject(props))

  type Indicators = Map[Path, Indicator]
  type Properties = Map[String, RawJsonValue]

  def renderModuleDiff(from: Module, to: Module): JSONObject = {
    val indicators = renderIndicatorsDiff(from.indicators, to.indicators)
    val props = renderPropsDiff(from.properties, to.properties)
    renderModulePartial(indicators, props)
  }

  // New or changed indicators are rendered in full, removed ones with a null state
  def renderIndicatorsDiff(from: Indicators, to: Indicators): Seq[JSONObject] = {
    val updated = to.collect {
      // A path missing from the old map gives None, so new indicators are always included;
      // existing ones are included only when unequal to the old value.
      case (path, updatedIndicator) if !from.get(path).contains(updatedIndicator) =>
        renderIndicator(path, updatedIndicator)
    }

    val removed = from.collect {
      // Removal is decided by key alone.
      case (path, removedIndicator) if !to.contains(path) =>
        renderRemovedIndicator(path)
    }

    (updated ++ removed).toSeq
  }

  def renderPropsDiff(from: Properties, to: Properties) =
    // Keeps new or changed keys only; a property that was dropped from `to` is not reported at
    // all.
    JSONObject(to.filterNot { case (k, v) => from.get(k).contains(v) })
}
