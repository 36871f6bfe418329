/*
 * Talks to the agent server over HTTP through one shared OkHttp client and kotlinx JSON. Every
 * request goes through request(), which joins the path to baseUrl and adds the auth and user
 * headers when they are set. The one-shot calls run on Dispatchers.IO through call(), which turns
 * HTTP errors, network errors and decoding errors into Result.failure instead of throwing.
 * chatStream reads a server-sent-event stream line by line and maps each event/data pair to a
 * ChatEvent through event(). killSession is queued and returns at once, and its outcome is never
 * reported.
 */
package com.welnovo.app.data

import java.io.IOException
import java.net.URLEncoder
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Клиент агентного сервера: пути, заголовки и события описаны в протоколе сервера. */
class WelnoVoApi(
    private val baseUrl: String,
    private val authToken: String,
    allowInsecureTls: Boolean,
    private val userId: String,
) {
    /**
     * Unknown keys are ignored, so extra fields from the server do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * This one client carries every call, including the stream and the queued delete.
     */
    private val client: OkHttpClient = OkHttpClient.Builder().apply {
        if (allowInsecureTls) {
            // Any certificate and host name is accepted.
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }
            sslSocketFactory(ssl.socketFactory, trustAll)
            hostnameVerifier { _, _ -> true }
        }
    }.build()

    /**
     * The path is appended after a slash. Each header is added only when its value is non-blank,
     * so an empty token or user id sends no header at all.
     */
    private fun request(path: String): Request.Builder = Request.Builder().url("$baseUrl/$path").apply {
        if (authToken.isNotBlank()) header("Authorization", "Bearer $authToken")
        if (userId.isNotBlank()) header("X-User-Id", userId)
    }

    /**
     * URLEncoder does form encoding and turns spaces into "+". A real "+" in the input is already
     * "%2B" at this point, so the replace only touches spaces: "my template" becomes
     * "my%20template".
     */
    private fun segment(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private inline fun <reified T> post(path: String, body: T): Request.Builder =
        request(path).post(json.encodeToString(body).toRequestBody("application/json".toMediaType()))

    /** The body's text; a non-2xx answer throws with the status code and that text. */
    private fun Response.text(): String {
        val text = body?.string().orEmpty()
        if (!isSuccessful) throw IOException("HTTP $code: $text")
        return text
    }

    /**
     * The response is closed by use() after read returns. Anything read throws, such as the
     * IOException from text() or a decoding error, ends up as Result.failure.
     */
    private suspend fun <T> call(request: Request.Builder, read: (Response) -> T): Result<T> =
        withContext(Dispatchers.IO) { runCatching { client.newCall(request.build()).execute().use(read) } }

    suspend fun listTemplates(): Result<List<TemplateInfo>> = call(request("v1/templates")) {
        json.decodeFromString<TemplatesResponse>(it.text()).templates
    }

    suspend fun getTemplate(name: String): Result<TemplateInfo?> =
        call(request("v1/templates/" + segment(name))) {
            // The 404 check comes before text(), so a missing template yields success(null). Any
            // other non-2xx answer still fails through text().
            if (it.code == 404) null else json.decodeFromString<TemplateInfo>(it.text())
        }

    fun chatStream(request: ChatRequest): Flow<ChatEvent> = callbackFlow {
        // The Accept header asks for an event stream. The body is the ChatRequest encoded as JSON
        // by post().
        val call = client.newCall(post("v1/chat/completions", request).header("Accept", "text/event-stream").build())
        // The blocking execute runs on IO inside the producer scope, which lets the flow body go
        // on to awaitClose.
        launch(Dispatchers.IO) {
            call.execute().use { response ->
                if (!response.isSuccessful) response.text()
                val source = response.body!!.source()
                // The event type lasts across lines: an "event:" line sets it, and each later
                // "data:" line is read under it until the next "event:" line.
                var type = ""
                while (true) {
                    // A null line means the stream ended, so the loop stops even if no done event
                    // arrived.
                    val line = source.readUtf8Line() ?: break
                    if (line.startsWith("event:")) type = line.substringAfter(':').trim()
                    if (!line.startsWith("data:")) continue
                    // The JSON is whatever follows the first colon. For example, "event: token"
                    // followed by "data: {\"content\":\"Hi\"}" gives Token("Hi", false). A type
                    // that event() does not know gives null, and that line is skipped.
                    val event = event(type, json.parseToJsonElement(line.substringAfter(':')).jsonObject) ?: continue
                    send(event)
                    // A done event stops reading before end of stream. Done is still sent first,
                    // so collectors see it.
                    if (event == ChatEvent.Done) break
                }
            }
            // Closing the channel ends the flow for the collector and lets awaitClose return.
            channel.close()
        }
        // Cancelling the collector cancels the HTTP call, which ends the blocked read.
        awaitClose { call.cancel() }
    }

    /**
     * The event type chooses the ChatEvent. Every case except blocks reads its fields as strings
     * through field().
     */
    private fun event(type: String, data: JsonObject): ChatEvent? {
        // A missing key gives "". A value that is an object or array makes jsonPrimitive throw.
        fun field(key: String) = data[key]?.jsonPrimitive?.content.orEmpty()
        return when (type) {
            "tool_call" -> ChatEvent.ToolCall(field("name"), field("body"))
            "tool_progress" -> ChatEvent.ToolProgress(field("name"), field("body"))
            "tool_result" -> ChatEvent.ToolResult(field("name"), field("body"))
            "token" -> ChatEvent.Token(field("content"), field("final_answer") == "true")
            "blocks" -> json.decodeFromJsonElement(ResultBlocksPayload.serializer(), data)
                .let { ChatEvent.Blocks(it.name, it.blocks) }
            "budget" -> ChatEvent.Budget(field("total").toLongOrNull() ?: 0, field("cost"))
            "error" -> ChatEvent.Error(field("message"))
            "done" -> ChatEvent.Done
            else -> null
        }
    }

    /**
     * The continuation id is posted, and the blocks of the next page are returned.
     */
    suspend fun loadMore(id: String): Result<List<VisualBlock>> = call(post("v1/continuation", ContinuationRequest(id))) {
        json.decodeFromString<ContinuationResponse>(it.text()).blocks
    }

    /**
     * text() is called only so that a non-2xx answer fails the Result. The body is thrown away.
     */
    suspend fun sendFeedback(req: FeedbackRequest): Result<Unit> = call(post("v1/feedback", req)) { it.text(); Unit }

    /** Fire and forget: the answer is not awaited. */
    fun killSession(id: String) {
        // Failures are ignored, and the response is closed at once so its connection is released.
        client.newCall(request("v1/sessions/" + segment(id)).delete().build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) = response.close()
            })
    }
}
