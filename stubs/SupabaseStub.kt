// Stand-in for the Supabase backend, which can't be had here. It answers only the three calls the
// app makes (password sign-in, the user's workspaces, raw_events upload) against the accounts in
// supabase-data.json, on 127.0.0.1. Start: see README ("Supabase stand-in").
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class SupabaseStub(dataFile: File = File("stubs/supabase-data.json"), port: Int = 0) {

    private val data = JSONObject(dataFile.readText())
    private val anonKey = data.getString("anonKey")
    val issuedTokens = ConcurrentHashMap<String, JSONObject>()     // token -> user
    val rawEvents = ConcurrentHashMap<String, JSONObject>()        // client_id -> row
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                val (code, body) = handle(ex)
                val bytes = body.toByteArray(Charsets.UTF_8)
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            } finally {
                ex.close()
            }
        }
    }

    fun start(): SupabaseStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange): Pair<Int, String> {
        if (ex.requestHeaders.getFirst("apikey") != anonKey) return 401 to error("invalid api key")
        val route = "${ex.requestMethod} ${ex.requestURI.path}"
        if (route == "POST /auth/v1/token" && ex.requestURI.query == "grant_type=password") {
            val creds = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val user = users().firstOrNull {
                it.getString("email") == creds.optString("email") && it.getString("password") == creds.optString("password")
            } ?: return 400 to error("Invalid login credentials")
            // Tokens here are random UUIDs that never expire, unlike Supabase, which issues signed
            // JWT access tokens with an expiry and a refresh token.
            val token = UUID.randomUUID().toString()
            issuedTokens[token] = user
            val userJson = JSONObject().put("id", user.getString("id")).put("email", user.getString("email"))
            return 200 to JSONObject().put("access_token", token).put("token_type", "bearer").put("user", userJson).toString()
        }
        val user = issuedTokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return 401 to error("invalid token")
        return when (route) {
            "GET /rest/v1/workspaces" -> {
                val mine = user.getJSONArray("workspaces").let { ids -> (0 until ids.length()).map { ids.getString(it) } }
                val all = data.getJSONArray("workspaces")
                200 to JSONArray((0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("id") in mine }).toString()
            }
            "POST /rest/v1/raw_events" -> {
                val rows = JSONArray(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                for (i in 0 until rows.length()) {
                    val row = rows.getJSONObject(i)
                    rawEvents.putIfAbsent(row.getString("client_id"), row)
                }
                201 to ""
            }
            else -> 404 to error("not found: $route")
        }
    }

    private fun users() = data.getJSONArray("users").let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }

    private fun error(msg: String) = JSONObject().put("message", msg).toString()
}

fun main() {
    val stub = SupabaseStub(port = Integer.getInteger("kepi.port", 54321)).start()
    println("Supabase stand-in on ${stub.url} (anon key in stubs/supabase-data.json)")
}
