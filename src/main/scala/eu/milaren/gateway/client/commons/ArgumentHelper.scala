/*
 * Hands command-line arguments to a callback, first splitting whitespace-joined arguments that
 * follow a leading -open.
 */
package eu.milaren.gateway.client.commons

object ArgumentHelper {
  def run(args: Array[String])(fn:Array[String]=>Unit): Unit = args match {
    case Array("-open",rest@_*) =>
      // For example, -open followed by "a  b -notWebJava" yields a and b.
      fn(rest.flatMap(_.split("\\s+").filter(arg => !arg.isEmpty && arg != "-notWebJava")).toArray)

    case otherwise => fn(otherwise)

  }

}
