// Stand-in of the device portal's API (not the real portal), for the tests and the start command.
// It serves on 127.0.0.1 at a free port, looks retailers up in stubs/retailers.json and keeps the
// registered devices in memory.
package portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class PortalStub(retailersFile: File = File("stubs/retailers.json")) : AutoCloseable {

    data class Device(val retailerId: String, val imei: String)

    private val retailers = JSONArray(retailersFile.readText()).let { all ->
        (0 until all.length()).map { all.getJSONObject(it) }.associateBy { it.getString("contactNo") }
    }
    private val nextAgent = AtomicInteger(1)

    /** Registered devices by agentId. */
    val devices = ConcurrentHashMap<String, Device>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/user/find-by-contact-no/") { ex ->
            val number = ex.requestURI.path.substringAfterLast('/')
            val retailer = retailers[number]
            if (ex.requestMethod != "GET") reply(ex, 405, fail("Method not allowed"))
            else if (retailer == null) reply(ex, 404, fail("No retailer with contact number $number"))
            else reply(ex, 200, JSONObject().put("status", true).put("data", retailer))
        }
        server.createContext("/api/device/register") { ex -> register(ex) }
        server.start()
    }

    private fun register(ex: HttpExchange) {
        val body = try {
            JSONObject(ex.requestBody.readBytes().decodeToString())
        } catch (e: Exception) {
            return reply(ex, 400, fail("Body is not JSON"))
        }
        val retailerId = body.optString("retailerId")
        val imei = body.optString("imei")
        if (ex.requestMethod != "POST" || imei.isEmpty()) return reply(ex, 400, fail("retailerId and imei are required"))
        if (retailerId !in retailers) return reply(ex, 404, fail("Unknown retailer $retailerId"))
        val sent = body.optString("agentId")
        val agentId = if (devices[sent]?.retailerId == retailerId) sent else "AGENT-${nextAgent.getAndIncrement()}"
        devices[agentId] = Device(retailerId, imei)
        reply(ex, 200, JSONObject().put("status", true).put("data", JSONObject().put("agentId", agentId)))
    }

    private fun fail(message: String) = JSONObject().put("status", false).put("message", message)

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
