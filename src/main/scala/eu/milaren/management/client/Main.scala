/*
 * Entry point that ignores its arguments and runs a new JmxHandler.
 */
package eu.milaren.management.client

object Main {
  def main(args: Array[String]): Unit = {
    new JmxHandler().run()
  }
}
