package eu.milaren

import java.net.{HttpURLConnection, URL}

import scala.io.Source

object TestSupport {
  /** Retries the block until it passes, for up to 30 seconds. */
  def eventually[T](block: => T): T = {
    val deadline = System.currentTimeMillis + 30000
    def attempt(): T = try block catch {
      case e: Throwable if System.currentTimeMillis < deadline =>
        Thread.sleep(100)
        attempt()
    }
    attempt()
  }

  /** The body of a GET, or None for 404 */
  def httpGet(url: String): Option[String] = {
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    try {
      if (connection.getResponseCode == 404) None
      else Some(Source.fromInputStream(connection.getInputStream, "UTF-8").mkString)
    } finally connection.disconnect()
  }
}
