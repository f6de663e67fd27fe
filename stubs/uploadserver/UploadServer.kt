// Stand-in for the app's upload server, which can't be had here. It takes the flight watcher's
// uploads on 127.0.0.1: a POST whose body is the file's bytes, the file's name in the `name` query
// parameter and the key in the `X-FW-Key` header. It stores each file under its name in [folder]
// and refuses a request that has no key.
package uploadserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class UploadServer(private val folder: File) {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  /** The URL to set as the app's upload URL. */
  val url: String
    get() = "http://127.0.0.1:${server.address.port}/upload"

  init {
    server.createContext("/upload") { exchange ->
      val name = exchange.requestURI.rawQuery.orEmpty().split('&')
        .firstOrNull { it.startsWith("name=") }
        ?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }
      val status = when {
        exchange.requestMethod != "POST" -> 405
        exchange.requestHeaders.getFirst("X-FW-Key").isNullOrEmpty() -> 401
        name.isNullOrEmpty() -> 400
        else -> {
          File(folder.apply { mkdirs() }, name).outputStream().use { exchange.requestBody.copyTo(it) }
          201
        }
      }
      exchange.sendResponseHeaders(status, -1)
      exchange.close()
    }
  }

  fun start() = apply { server.start() }

  fun stop() = server.stop(0)
}
