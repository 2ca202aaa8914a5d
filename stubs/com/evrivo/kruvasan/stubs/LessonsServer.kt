package com.evrivo.kruvasan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Stand-in for the lessons server, which can't be had here: a small replacement on 127.0.0.1 that
 * keeps its data in memory and does each endpoint's work on it. start() also points the app's host
 * at it (LessonsHost).
 */
class LessonsServer {
    class Call(val method: String, val query: Map<String, String>, val token: String, val body: String) {
        fun json(): JSONObject = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
        fun form(): Map<String, String> = parseForm(body)
    }

    class Reply(val status: Int, val type: String, val bytes: ByteArray)

    class User(val username: String, val name: String, val email: String, val phone: String, val password: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = mutableMapOf<String, (Call) -> Reply>()
    /** Files that the server serves by path, such as the audio and images that it makes itself. */
    val files = ConcurrentHashMap<String, Reply>()
    val users = ConcurrentHashMap<String, User>()
    /** The signed-in users' names by token. */
    val tokens = ConcurrentHashMap<String, String>()
    /** The ids of the verbs that the server knows. */
    val verbs: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** How many messages each token may send to the AI chat. */
    var chatLimit = 5
    /** The finished games' scores: user name, game, score. */
    val scores: MutableList<Triple<String, String, Int>> = Collections.synchronizedList(mutableListOf())

    /** Runs block for the user whose token the call carries; refuses a missing or unknown token. */
    fun signedIn(call: Call, block: (User) -> Reply): Reply {
        val user = tokens[call.token]?.let { users[it] }
        return when {
            user != null -> block(user)
            call.token.isBlank() -> json(401, "success" to false, "message" to "Oturum anahtarı eksik")
            else -> json(401, "success" to false, "message" to "Oturum geçersiz")
        }
    }

    val port: Int get() = server.address.port

    fun route(path: String, handler: (Call) -> Reply) {
        routes[path] = handler
    }

    fun start(): LessonsServer {
        authRoutes()
        notesRoutes()
        storyRoutes()
        verbRoutes()
        chatRoutes()
        blogRoutes()
        gameRoutes()
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        LessonsHost.pointAt(port)
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val reply = runCatching {
            val path = exchange.requestURI.path
            files[path]?.let { return@runCatching it }
            val handler = routes[path] ?: return@runCatching json(404, "success" to false, "message" to "Bulunamadi")
            val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            handler(Call(exchange.requestMethod, parseForm(exchange.requestURI.rawQuery.orEmpty()), token, body))
        }.getOrElse { json(500, "success" to false, "message" to (it.message ?: "Sunucu hatasi")) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        exchange.responseBody.use { it.write(reply.bytes) }
    }

    companion object {
        fun json(status: Int, vararg fields: Pair<String, Any?>): Reply = json(status, JSONObject().apply { fields.forEach { put(it.first, it.second) } })

        fun json(status: Int, body: JSONObject): Reply = Reply(status, "application/json; charset=utf-8", body.toString().toByteArray())

        fun parseForm(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    }
}
