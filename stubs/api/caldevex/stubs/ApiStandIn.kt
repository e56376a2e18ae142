/*
 * Stand-in for the SDK's API server, which can't be had here. It listens on 127.0.0.1 on a free
 * port, stores and lists what is posted to v4/events and v5/waypoints (answering 200 with "{}"),
 * and its licence endpoint, v3/licenses/authenticate, always refuses with {"success": false}.
 * Anything else gets 404. Point the SDK's baseUrl at baseUrl.
 */
package caldevex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * One request the stand-in received: its path (e.g. "/v4/events"), its Authorization header and
 * its body as text.
 */
data class Received(val path: String, val authorization: String?, val body: String)

/**
 * Starts listening when built; call stop() when done. Requests come on the server's own thread,
 * and every access to the stored state is synchronized on the lock.
 */
class ApiStandIn {
    companion object {
        const val EVENTS = "/v4/events"
        const val WAYPOINTS = "/v5/waypoints"
        const val LICENSE = "/v3/licenses/authenticate"
        const val REFUSAL = "{\"success\": false}"
        private val STORED = setOf(EVENTS, WAYPOINTS, LICENSE)
    }

    private val lock = Any()
    private val requests = mutableListOf<Received>()
    private val failures = mutableMapOf<String, Int>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * Where to point the SDK's baseUrl, ending in "/".
     */
    val baseUrl: String

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}/"
    }

    /**
     * What was received on the path ("/v4/events" or "v4/events"), oldest first. A request that
     * was answered with a failure is listed too.
     */
    fun received(path: String): List<Received> {
        val key = if (path.startsWith("/")) path else "/$path"
        synchronized(lock) { return requests.filter { it.path == key } }
    }

    /**
     * The next count posts to path are answered with HTTP 500 (still recorded).
     */
    fun failNext(path: String, count: Int) {
        val key = if (path.startsWith("/")) path else "/$path"
        synchronized(lock) { failures[key] = count }
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod != "POST" || path !in STORED) {
            reply(exchange, 404, "")
            return
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val fail = synchronized(lock) {
            requests.add(Received(path, exchange.requestHeaders.getFirst("Authorization"), body))
            val left = failures[path] ?: 0
            if (left > 0) failures[path] = left - 1
            left > 0
        }
        when {
            fail -> reply(exchange, 500, "{}")
            path == LICENSE -> reply(exchange, 200, REFUSAL)
            else -> reply(exchange, 200, "{}")
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
