package eu.milaren.metrics

import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.jmx.JmxReporter
import com.typesafe.config.Config

/**
 * The service's metrics registry, shown as MBeans through the management server.
 */
class MetricsReporting private (val registry: MetricRegistry) {
  JmxReporter.forRegistry(registry).build().start()
}

object MetricsReporting {
  def fromConfig(config: Config): MetricsReporting = new MetricsReporting(new MetricRegistry)
}
