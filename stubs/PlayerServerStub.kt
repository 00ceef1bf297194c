// Stand-in for the outside servers, for the tests only: the player API (player_api.php) and
// the DNS panel (/panel), on one loopback HTTP server. It holds the accounts a test adds.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class PlayerServerStub : AutoCloseable {

    private class Account(val password: String, val status: String, val expDate: Long?)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}/"
    val panelUrl = baseUrl + "panel"

    // What the panel answers as the current server base URL
    @Volatile var panelAnswer = baseUrl

    init {
        server.createContext("/") { exchange ->
            val (code, body) = when (exchange.requestURI.path) {
                "/player_api.php" -> 200 to userInfo(exchange.requestURI.rawQuery.orEmpty())
                "/panel" -> 200 to panelAnswer
                else -> 404 to "Not Found"
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun addAccount(username: String, password: String, status: String, expDate: Long?) {
        accounts[username] = Account(password, status, expDate)
    }

    // A wrong login gets user_info without a status
    private fun userInfo(query: String): String {
        val params = query.split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to
                    URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val account = accounts[params["username"]]?.takeIf { it.password == params["password"] }
        val info = if (account == null) mapOf("auth" to 0)
        else mapOf("auth" to 1, "status" to account.status, "exp_date" to account.expDate?.toString())
        return Gson().toJson(mapOf("user_info" to info))
    }

    override fun close() = server.stop(0)
}
