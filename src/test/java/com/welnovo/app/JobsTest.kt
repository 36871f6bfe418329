/*
 * Drives MainActivity under Robolectric through the Compose test rule, using the ChatViewModel
 * taken from the activity. One StubServer is shared by the whole class, so its recorded chat
 * requests, sessions and feedback pile up across tests, and the assertions filter by message text.
 * A rule chain writes the server address and token into SettingsStore before the activity starts.
 * Small helpers tap, wait for text and change settings through the real UI.
 */
package com.welnovo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.welnovo.app.data.SettingsStore
import com.welnovo.app.ui.ChatItem
import com.welnovo.app.ui.ChatViewModel
import com.welnovo.stubs.StubServer
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job through MainActivity against the stand-in server, which the settings point at before the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class JobsTest {
    companion object {
        /**
         * The token written in before() is this same string, and tests that need an auth failure
         * overwrite it through the settings screen.
         */
        val server = StubServer(0, "secret")
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The settings rule is the outer one, so the store is written before the compose rule launches
     * the activity. The activity then starts against this server.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking {
            // A trailing slash is added to the server's url before it is saved as the base
            // address.
            SettingsStore(RuntimeEnvironment.getApplication()).run { setBaseUrl(server.url + "/"); setAuthToken("secret") }
        }
    }).around(compose)

    /**
     * Each access looks the view model up again in the activity's store, so it follows the new
     * activity after recreate().
     */
    private val vm get() = ViewModelProvider(compose.activity)[ChatViewModel::class.java]
    /**
     * last() throws if there is no assistant message yet.
     */
    private val reply get() = vm.messages.value.filterIsInstance<ChatItem.AssistantMsg>().last()

    /**
     * Waits up to five seconds for any node with the text. With substring, a partial match such as
     * an HTTP status is enough.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(5000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()

    /**
     * This replaces whichever field currently shows old. It waits until new shows up in the stored
     * settings' text before going back.
     */
    private fun setting(old: String, new: String) {
        tap("Настройки")
        compose.onNodeWithText(old).performTextReplacement(new)
        click("Сохранить")
        compose.waitUntil(5000) { new in vm.settings.value.toString() }
        tap("Назад")
    }

    /**
     * The "Нравится" chip appears only once the reply has stopped streaming, so waiting for it
     * waits for the whole reply.
     */
    private fun send(message: String, wait: Boolean = true) {
        waitFor("analyst")
        click("analyst")
        waitFor("Hello! I count the words of your message.")
        compose.onNodeWithText("Сообщение").performTextReplacement(message)
        tap("Отправить")
        if (wait) waitFor("Нравится")
    }

    @Test
    fun startsOnTheModelPicker() {
        compose.onNodeWithText("Выбор модели").assertExists()
        assertEquals("WelnoVo", compose.activity.getString(R.string.app_name))
    }

    @Test
    fun settingsAreSavedUsedAndKept() {
        // After the token is changed, the picker's reload fails with the "HTTP 401: …" text built
        // by WelnoVoApi.
        setting("secret", "wrong")
        waitFor("HTTP 401", substring = true)
        // Recreation checks that the saved token is read back both from the screen and from the
        // store.
        compose.activityRule.scenario.recreate()
        tap("Настройки")
        compose.onNodeWithText("wrong").assertExists()
        assertEquals("wrong", runBlocking { SettingsStore(compose.activity).settings.first().authToken })
    }

    @Test
    fun listsTemplatesAndShowsAnUnreachableServer() {
        waitFor("word_count, chart")
        // Nothing is expected to answer at this address, so the reload fails with the connect
        // error.
        setting(server.url, "http://127.0.0.1:1")
        waitFor("Failed to connect", substring = true)
    }

    @Test
    fun sendsAndStreamsAReply() {
        send("one two three")
        compose.onNodeWithText("one two three").assertExists()
        compose.onNodeWithText("3 words: one, two, three.").assertExists()
        compose.onNodeWithText("✓ word_count: 3 words").assertExists()
        // The field is blank after sending, and the count below checks that this second tap added
        // no request.
        tap("Отправить") // the input is blank again: nothing is sent
        // The requests are counted by their content, because the shared server also holds requests
        // from other tests.
        assertEquals(1, server.chatRequests.count { it.messages.single().content == "one two three" })
        assertTrue(server.chatRequests.last().session!! in server.sessions)
    }

    @Test
    fun anUnknownTemplateShowsTheServersError() {
        // The model is set directly, without the picker, so the server's error for an unknown name
        // comes back in the chat.
        compose.runOnUiThread { vm.selectModel("missing") }
        compose.onNodeWithText("Сообщение").performTextReplacement("hi")
        tap("Отправить")
        waitFor("Unknown template: missing")
    }

    @Test
    fun stopKeepsThePartialReply() {
        // Forty words keep the stream going long enough to tap stop partway through, and the send
        // does not wait for the reply to finish.
        send((1..40).joinToString(" ") { "w$it" }, wait = false)
        compose.waitUntil(5000) { reply.text.isNotEmpty() }
        tap("Остановить")
        waitFor("Нравится")
        assertTrue(reply.text.isNotEmpty() && reply.blocks.isEmpty())
        compose.onNodeWithText(reply.text).assertExists()
        compose.onNodeWithContentDescription("Отправить").assertExists()
    }

    @Test
    fun newChatDeletesTheSession() {
        send("one two")
        val session = server.chatRequests.last().session
        tap("Новый чат")
        // killSession is queued and not awaited, so this waits for the server to drop the session.
        compose.waitUntil(5000) { session !in server.sessions }
        compose.onNodeWithText("one two").assertDoesNotExist()
        waitFor("Hello! I count the words of your message.")
    }

    @Test
    fun changeModelGoesBackToThePicker() {
        send("one")
        tap("Сменить модель")
        waitFor("Выбор модели")
    }

    @Test
    fun feedbackIsSentAndCleared() {
        send("good")
        click("Нравится").assertIsSelected()
        // Feedback is sent in the background, so this waits until the server has it.
        compose.waitUntil(5000) { server.feedback.any { it.userText == "good" } }
        val sent = server.feedback.last()
        // The feedback carries the value, the reply's id and text, the session and the template.
        assertEquals(listOf("like", reply.id, "1 words: good.", server.chatRequests.last().session, "analyst"),
            listOf(sent.value, sent.messageId, sent.answerText, sent.session, sent.template))
        click("Нравится").assertIsNotSelected()
        // Clearing the like sends a second feedback for the same message, this time with a null
        // value.
        compose.waitUntil(5000) { server.feedback.count { it.userText == "good" } == 2 }
        assertEquals(null, server.feedback.last().value)
    }

    @Test
    fun loadMoreAppendsRows() {
        // Seven words give a table that first shows 5 of its 7 rows, plus a continuation.
        send("a bb ccc dddd eeeee ffffff ggggggg")
        compose.onNodeWithText("Показано 5 из 7").assertExists()
        click("Загрузить ещё")
        waitFor("Показано 7 из 7")
        // One match is the chart's label and the other is the newly loaded table row.
        compose.onAllNodesWithText("ggggggg").assertCountEquals(2) // the chart's label and the new row
        compose.onNodeWithText("Загрузить ещё").assertDoesNotExist()
    }

    @Test
    fun aMessageSentWhileMoreRowsLoadIsKept() {
        send("a bb ccc dddd eeeee ffffff ggggggg")
        val before = vm.messages.value.size
        // Both calls are made in the same UI-thread turn. The assertion checks that the loaded
        // page does not overwrite the new user message or its reply.
        compose.runOnUiThread { vm.loadMore(reply.id, reply.blocks.indexOfFirst { it.continuation != null }); vm.sendMessage("one") }
        waitFor("Показано 7 из 7")
        compose.waitUntil(5000) { !vm.isStreaming.value }
        assertEquals(listOf(ChatItem.UserMsg("one"), "1 words: one."), listOf(vm.messages.value[before], reply.text))
    }

    @Test
    fun blocksShowAndTheFileOpensAndSaves() {
        send("file text")
        listOf("**Longest word:** file", "Word lengths", "■ length", "Word", "message.txt (text/plain)")
            .forEach { compose.onNodeWithText(it).assertExists() }

        click("Открыть")
        // "Открыть" must start a view activity whose data is a file-provider URI, and reading that
        // URI must return the file's bytes.
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals("com.welnovo.app.fileprovider", view.data!!.authority)
        assertEquals("file text", compose.activity.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes().decodeToString() })

        click("Сохранить")
        val create = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        val target = Uri.parse("content://documents/message.txt")
        val saved = ByteArrayOutputStream()
        // The output stream is registered for the target URI before the picker result comes back,
        // so that saveFileToUri writes into saved.
        shadowOf(compose.activity.contentResolver).registerOutputStream(target, saved)
        shadowOf(compose.activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(target))
        compose.waitForIdle()
        assertEquals("file text", saved.toString())
    }
}
