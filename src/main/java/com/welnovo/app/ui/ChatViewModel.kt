/*
 * Keeps the chat screen's state in StateFlows and drives it against a remote chat API. loadModels
 * fills the template list. selectModel clears the conversation and fetches that template's welcome
 * text. sendMessage adds a user turn and an empty assistant turn, then streams server events into
 * that assistant turn. Settings are copied from SettingsStore into _settings, and api() builds a
 * new client whenever the base URL, token, TLS flag or user id changes. One session id is shared
 * by streaming, feedback and newChat, and one stream job at a time is tracked in streamJob, which
 * selectModel, backToModels, stop and newChat all cancel.
 */
package com.welnovo.app.ui

import android.app.Application
import android.media.RingtoneManager
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welnovo.app.data.WelnoVoApi
import com.welnovo.app.data.AppSettings
import com.welnovo.app.data.ChatEvent
import com.welnovo.app.data.ChatMessage
import com.welnovo.app.data.ChatRequest
import com.welnovo.app.data.FeedbackRequest
import com.welnovo.app.data.SettingsStore
import com.welnovo.app.data.TemplateInfo
import com.welnovo.app.data.VisualBlock
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsStore = SettingsStore(application)

    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings

    private val _templates = MutableStateFlow<List<TemplateInfo>>(emptyList())
    val templates: StateFlow<List<TemplateInfo>> = _templates

    private val _selectedModel = MutableStateFlow<String?>(null)
    val selectedModel: StateFlow<String?> = _selectedModel

    private val _welcome = MutableStateFlow<String?>(null)
    val welcome: StateFlow<String?> = _welcome

    private val _messages = MutableStateFlow<List<ChatItem>>(emptyList())
    val messages: StateFlow<List<ChatItem>> = _messages

    private val _isStreaming = MutableStateFlow(false)
    val isStreaming: StateFlow<Boolean> = _isStreaming

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _loadingModels = MutableStateFlow(false)
    val loadingModels: StateFlow<Boolean> = _loadingModels

    private val _loadingWelcome = MutableStateFlow(false)
    val loadingWelcome: StateFlow<Boolean> = _loadingWelcome

    private var sessionId: String? = null
    /**
     * userId is set by a coroutine in init. Because the api() cache key includes it, the first
     * api() call after getOrCreateUserId returns builds a new client with the stored id.
     */
    @Volatile private var userId: String = ""
    private var streamJob: Job? = null
    private var welcomeJob: Job? = null

    /**
     * cachedApi and cachedApiKey are only written together inside api(), and they memoize the
     * client for one combination of settings and user id.
     */
    @Volatile private var cachedApi: WelnoVoApi? = null
    @Volatile private var cachedApiKey: String = ""

    init {
        viewModelScope.launch { settingsStore.settings.collect { _settings.value = it } }
        viewModelScope.launch { userId = settingsStore.getOrCreateUserId() }
    }

    /**
     * Joins the four inputs into a key and reuses the cached client while the key is unchanged.
     * For example, changing only the token from a to b gives a different key, so a new WelnoVoApi
     * replaces the old one.
     */
    private fun api(): WelnoVoApi {
        val s = _settings.value
        val key = "${s.baseUrl}|${s.authToken}|${s.allowInsecureTls}|$userId"
        val existing = cachedApi
        if (existing != null && cachedApiKey == key) return existing
        val fresh = WelnoVoApi(s.baseUrl, s.authToken, s.allowInsecureTls, userId)
        cachedApi = fresh
        cachedApiKey = key
        return fresh
    }

    fun loadModels() {
        viewModelScope.launch {
            _loadingModels.value = true
            _error.value = null
            try {
                // The first load may come before the stored settings reach _settings.
                _settings.value = settingsStore.settings.first()
                val result = api().listTemplates()
                result.onSuccess { _templates.value = it }
                result.onFailure { _error.value = it.message }
            } finally {
                _loadingModels.value = false
            }
        }
    }

    /**
     * Resetting sessionId here means the next sendMessage creates a new session. _isStreaming is
     * cleared directly because the cancelled job's finally block may run later.
     */
    fun selectModel(model: String) {
        _selectedModel.value = model
        _messages.value = emptyList()
        _welcome.value = null
        sessionId = null
        streamJob?.cancel()
        streamJob = null
        _isStreaming.value = false
        loadWelcome(model)
    }

    fun backToModels() {
        streamJob?.cancel()
        streamJob = null
        _isStreaming.value = false
        _selectedModel.value = null
        _welcome.value = null
        _messages.value = emptyList()
    }

    /**
     * Cancelling the previous welcomeJob stops a slow reply for an earlier model from overwriting
     * this model's welcome. On failure the welcome stays null and no error is set.
     */
    private fun loadWelcome(model: String) {
        welcomeJob?.cancel()
        welcomeJob = viewModelScope.launch {
            _loadingWelcome.value = true
            _welcome.value = null
            api().getTemplate(model).onSuccess { info ->
                _welcome.value = info?.welcome
            }
            _loadingWelcome.value = false
        }
    }

    /**
     * Calls are ignored when no model is selected, while a stream is running, or when the text
     * trims to nothing. For example, "  hi " is sent as "hi".
     */
    fun sendMessage(text: String) {
        val model = _selectedModel.value ?: return
        if (_isStreaming.value) return
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return

        // Reuses the current session id, or creates one and stores it so later turns, feedback and
        // newChat refer to it.
        val sid = sessionId ?: UUID.randomUUID().toString().also { sessionId = it }

        // Append user message + placeholder assistant message.
        val newList = _messages.value.toMutableList()
        newList.add(ChatItem.UserMsg(trimmed))
        val msgId = UUID.randomUUID().toString()
        // The placeholder keeps the user's text in userText so toggleFeedback can later send the
        // question together with the answer.
        newList.add(ChatItem.AssistantMsg(id = msgId, text = "", toolSteps = emptyList(), userText = trimmed, isStreaming = true))
        _messages.value = newList

        _error.value = null
        _isStreaming.value = true

        // The request carries only this turn's message plus the session id, not the earlier items
        // in _messages.
        val request = ChatRequest(
            model = model,
            messages = listOf(ChatMessage("user", trimmed)),
            session = sid
        )

        streamJob = viewModelScope.launch {
            val text = StringBuilder()
            val tools = mutableListOf<ToolStep>()
            val blocks = mutableListOf<VisualBlock>()
            var lastFlush = 0L
            var completed = false

            // Rewrites the last assistant item with snapshots of the buffers, so the UI never
            // holds the mutable lists. If the list was cleared by selectModel, backToModels or
            // newChat, there is no assistant item and the update is dropped. While streaming,
            // sendMessage blocks new turns, so the last assistant item is this stream's
            // placeholder.
            fun flush(done: Boolean) {
                val list = _messages.value.toMutableList()
                val idx = list.indexOfLast { it is ChatItem.AssistantMsg }
                if (idx < 0) return
                val cur = list[idx] as ChatItem.AssistantMsg
                list[idx] = cur.copy(
                    text = text.toString(),
                    toolSteps = tools.toList(),
                    blocks = blocks.toList(),
                    isStreaming = !done
                )
                _messages.value = list
            }

            try {
                // Tool and block events flush at once. An Error event only appends to the buffer,
                // so it shows at the next flush. Done only sets completed.
                api().chatStream(request).collectLatest { event ->
                    when (event) {
                        is ChatEvent.Token -> {
                            text.append(event.content)
                            val now = SystemClock.elapsedRealtime()
                            // Tokens are published at most about every 150 ms. With lastFlush at
                            // 1000, a token at 1100 is only buffered and one at 1200 triggers a
                            // flush. Any tokens still buffered appear in the final flush(true).
                            if (now - lastFlush > 150) { flush(false); lastFlush = now }
                        }
                        is ChatEvent.ToolCall ->
                            { tools.add(ToolStep(event.name, event.body, done = false)); flush(false) }
                        is ChatEvent.ToolProgress ->
                            { tools.add(ToolStep(event.name, event.body, done = false)); flush(false) }
                        is ChatEvent.ToolResult ->
                            { tools.add(ToolStep(event.name, event.body, done = true)); flush(false) }
                        is ChatEvent.Blocks ->
                            { blocks.addAll(event.blocks); flush(false) }
                        is ChatEvent.Budget -> { }
                        is ChatEvent.Error -> { _error.value = event.message; text.append("\n\n[${event.message}]") }
                        is ChatEvent.Done -> completed = true
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation must propagate; the partial answer is still flushed below.
                throw e
            } catch (e: Exception) {
                // Errors other than cancellation appear both in the error flow and in brackets at
                // the end of the answer.
                _error.value = e.message
                text.append("\n\n[${e.message}]")
            } finally {
                // Show whatever we got, even when the connection dropped mid-stream.
                flush(true)
                _isStreaming.value = false
                // The sound plays only when a Done event arrived, so stopped or failed streams
                // stay silent.
                if (completed) playCompletionSound()
            }
        }
    }

    /**
     * Keeps the messages and the session. The cancelled job's finally block marks the partial
     * answer as no longer streaming.
     */
    fun stop() {
        streamJob?.cancel()
        streamJob = null
        _isStreaming.value = false
    }

    fun newChat() {
        streamJob?.cancel()
        streamJob = null
        _isStreaming.value = false
        // The old session is passed to killSession before sessionId is cleared. The next message
        // then starts a new session.
        sessionId?.let { api().killSession(it) }
        sessionId = null
        _messages.value = emptyList()
        _welcome.value = null
        _selectedModel.value?.let { loadWelcome(it) }
    }

    /**
     * The feedback value is written into the local item before the request is sent. The result of
     * sendFeedback is not checked, so the local state stays as set even if sending fails.
     */
    fun toggleFeedback(id: String, value: String?) {
        val model = _selectedModel.value ?: return
        val list = _messages.value.toMutableList()
        val idx = list.indexOfFirst { it is ChatItem.AssistantMsg && it.id == id }
        if (idx < 0) return
        val cur = list[idx] as ChatItem.AssistantMsg
        list[idx] = cur.copy(feedback = value)
        _messages.value = list
        val req = FeedbackRequest(
            value = value,
            messageId = id,
            userText = cur.userText,
            answerText = cur.text,
            session = sessionId,
            template = model
        )
        // The request reuses the text captured from the item at the time of the toggle.
        viewModelScope.launch { api().sendFeedback(req) }
    }

    /**
     * Uses the block's continuation id to fetch the next page. If the message, the block or the
     * continuation is missing, nothing happens.
     */
    fun loadMore(messageId: String, blockIndex: Int) {
        viewModelScope.launch {
            val list = _messages.value.toMutableList()
            val idx = list.indexOfFirst { it is ChatItem.AssistantMsg && it.id == messageId }
            if (idx < 0) return@launch
            val msg = list[idx] as ChatItem.AssistantMsg
            val block = msg.blocks.getOrNull(blockIndex) ?: return@launch
            val sid = block.continuation?.id ?: return@launch

            // Prefers the first table block in the reply, else the first block; an empty reply
            // changes nothing. For example, 20 existing rows plus a 20-row page give 40 rows, and
            // pageInfo and continuation are taken from the page. A null continuation means no
            // further page can be loaded.
            api().loadMore(sid).onSuccess { newBlocks ->
                val nb = newBlocks.firstOrNull { it.type == "table" } ?: newBlocks.firstOrNull() ?: return@onSuccess
                // The rows are built from the block read before the request, not from the block in
                // the fresh list.
                val updatedBlock = block.copy(
                    rows = block.rows + nb.rows,
                    pageInfo = nb.pageInfo,
                    continuation = nb.continuation
                )
                // The list is read again, as messages may have changed while the page loaded.
                val current = _messages.value.toMutableList()
                val currentIdx = current.indexOfFirst { it is ChatItem.AssistantMsg && it.id == messageId }
                if (currentIdx < 0) return@onSuccess
                val currentMsg = current[currentIdx] as ChatItem.AssistantMsg
                val updatedBlocks = currentMsg.blocks.toMutableList()
                updatedBlocks[blockIndex] = updatedBlock
                current[currentIdx] = currentMsg.copy(blocks = updatedBlocks)
                _messages.value = current
            }.onFailure { _error.value = it.message }
        }
    }

    /**
     * The three values are written one after another. The collector in init copies each change
     * into _settings, so the next api() call sees the new values.
     */
    fun saveSettings(baseUrl: String, token: String, allowInsecureTls: Boolean) {
        viewModelScope.launch {
            settingsStore.setBaseUrl(baseUrl)
            settingsStore.setAuthToken(token)
            settingsStore.setAllowInsecureTls(allowInsecureTls)
        }
    }

    fun setSoundOnFinish(enabled: Boolean) {
        viewModelScope.launch { settingsStore.setSoundOnFinish(enabled) }
    }

    /**
     * Does nothing unless soundOnFinish is on. getRingtone can return null, in which case nothing
     * plays.
     */
    private fun playCompletionSound() {
        if (!_settings.value.soundOnFinish) return
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(getApplication(), uri)?.play()
        } catch (_: Exception) {
            // Notification sound is best-effort only.
        }
    }
}
