// Stand-in for the agent server (its model and tools), which can't be had here. It speaks the app's protocol with
// the JDK's HTTP server and computes every answer from the request: a word count of the last user message, told as
// tool steps, tokens and visual blocks. Listens on 127.0.0.1 only. Run: see README.md.
package com.welnovo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.welnovo.app.data.ChartSeries
import com.welnovo.app.data.ChartSpec
import com.welnovo.app.data.ChatRequest
import com.welnovo.app.data.Continuation
import com.welnovo.app.data.ContinuationRequest
import com.welnovo.app.data.ContinuationResponse
import com.welnovo.app.data.FeedbackRequest
import com.welnovo.app.data.PageInfo
import com.welnovo.app.data.ResultBlocksPayload
import com.welnovo.app.data.TableColumn
import com.welnovo.app.data.TemplateInfo
import com.welnovo.app.data.TemplatesResponse
import com.welnovo.app.data.VisualBlock
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Each request passes through handle, which answers 401 when a token is set and the bearer header
 * does not match, drops the /v1/ prefix and picks an answer by path. Chat answers as a server-sent
 * event stream that always ends with a done event. A words table shows at most five rows and
 * stores the rest of the words under a random id, which the continuation path serves five more at
 * a time. Chat requests, feedback and the session ids seen in chat are kept in public concurrent
 * collections, and deleting a session not among them gives 404.
 */
class StubServer(port: Int, private val token: String? = null) {
    private val json = Json { ignoreUnknownKeys = true }
    private val templates = listOf(
        TemplateInfo("analyst", "Hello! I count the words of your message.", listOf("word_count")),
        TemplateInfo("writer", "Hi! Write a text and I will take it apart word by word.", listOf("word_count", "chart")),
    )
    val sessions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val chatRequests = CopyOnWriteArrayList<ChatRequest>()
    val feedback = CopyOnWriteArrayList<FeedbackRequest>()
    private val pages = ConcurrentHashMap<String, Pair<List<String>, Int>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun HttpExchange.reply(code: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders["Content-Type"] = "application/json"
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private fun handle(ex: HttpExchange) {
        if (token != null && ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return ex.reply(401, "unauthorized")
        val path = ex.requestURI.rawPath.removePrefix("/v1/")
        val arg = URLDecoder.decode(path.substringAfter('/'), "UTF-8")
        val body = ex.requestBody.readBytes().decodeToString()
        when {
            path == "templates" -> ex.reply(200, json.encodeToString(TemplatesResponse(templates, templates.size)))
            path.startsWith("templates/") -> templates.find { it.name == arg }
                ?.let { ex.reply(200, json.encodeToString(it)) } ?: ex.reply(404, "no template $arg")
            path == "chat/completions" -> chat(ex, json.decodeFromString(body))
            path == "continuation" -> pages[json.decodeFromString<ContinuationRequest>(body).id]
                ?.let { (words, from) -> ex.reply(200, json.encodeToString(ContinuationResponse(listOf(table(words, from))))) }
                ?: ex.reply(404, "no continuation")
            path == "feedback" -> {
                feedback += json.decodeFromString<FeedbackRequest>(body)
                println("feedback: $body")
                ex.reply(200, "{}")
            }
            path.startsWith("sessions/") && ex.requestMethod == "DELETE" ->
                if (!sessions.remove(arg)) ex.reply(404, "no session $arg")
                else { println("session deleted: $arg"); ex.reply(200, "{}") }
            else -> ex.reply(404, "not found")
        }
    }

    private fun table(words: List<String>, from: Int): VisualBlock {
        val to = minOf(from + 5, words.size)
        val next = if (to < words.size) UUID.randomUUID().toString().also { pages[it] = words to to } else null
        return VisualBlock(
            type = "table", title = "Words",
            columns = listOf(TableColumn("position", "#", "right"), TableColumn("word", "Word", "left"), TableColumn("length", "Length", "center")),
            rows = (from until to).map { i -> buildJsonObject { put("position", i + 1); put("word", words[i]); put("length", words[i].length) } },
            pageInfo = PageInfo(returned = to.toLong(), total = words.size.toLong(), hasMore = next != null),
            continuation = next?.let { Continuation(it) },
        )
    }

    private fun chat(ex: HttpExchange, req: ChatRequest) {
        chatRequests += req
        req.session?.let { sessions += it }
        ex.responseHeaders["Content-Type"] = "text/event-stream"
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody.writer()
        fun send(type: String, data: JsonElement) {
            out.write("event: $type\ndata: $data\n\n")
            out.flush()
            Thread.sleep(40)
        }
        fun tool(type: String, body: String) = send(type, buildJsonObject { put("name", "word_count"); put("body", body) })
        if (templates.none { it.name == req.model }) {
            send("error", buildJsonObject { put("message", "Unknown template: ${req.model}") })
            return send("done", JsonObject(emptyMap()))
        }
        val text = req.messages.lastOrNull { it.role == "user" }?.content.orEmpty()
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        tool("tool_call", "counting words")
        tool("tool_progress", "${text.length} characters")
        tool("tool_result", "${words.size} words")
        val tokens = Regex("\\S+\\s*").findAll("${words.size} words: ${words.joinToString(", ")}.").toList()
        tokens.forEach { send("token", buildJsonObject { put("content", it.value); put("final_answer", true) }) }
        val blocks = listOf(
            VisualBlock(type = "markdown", markdown = "**Longest word:** ${words.maxByOrNull { it.length }}"),
            table(words, 0),
            VisualBlock(type = "chart", spec = ChartSpec("bar", "Word lengths", words.map { JsonPrimitive(it) },
                listOf(ChartSeries("length", words.map { JsonPrimitive(it.length) })))),
            VisualBlock(type = "file", name = "message.txt", mime = "text/plain", data = Base64.getEncoder().encodeToString(text.toByteArray())),
        )
        send("blocks", json.encodeToJsonElement(ResultBlocksPayload("word_count", blocks)))
        send("budget", buildJsonObject { put("total", tokens.size); put("cost", "%.4f".format(Locale.ROOT, tokens.size * 0.0001)) })
        send("done", JsonObject(emptyMap()))
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1))
    println("stand-in agent server: ${server.url}")
}
