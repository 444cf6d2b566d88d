/*
 * Reads the environment hostname and module name from the given configuration when constructed.
 */
package eu.milaren.environment

import com.typesafe.config.Config

class AppSettings(config: Config) {
  val host = config.getString("milaren.environment.hostname")
  val module = config.getString("milaren.environment.module")
}
