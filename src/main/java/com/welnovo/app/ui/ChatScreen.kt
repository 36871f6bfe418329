/*
 * Draws the chat for the selected template from the ChatViewModel's state flows: a top bar, a
 * scrolling column of items and an input row. User actions go back to the view model as calls,
 * such as sendMessage, stop, newChat, loadMore and toggleFeedback. The screen holds only the draft
 * text itself. The column shows the welcome text first, then the message list, then any error.
 * Each assistant message lists its tool steps, its text and its visual blocks, plus feedback chips
 * once its stream is over.
 */
package com.welnovo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Чат с выбранным шаблоном: приветствие, реплики, блоки, ввод. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(vm: ChatViewModel, onChangeModel: () -> Unit, onSettings: () -> Unit) {
    val model by vm.selectedModel.collectAsState()
    val welcome by vm.welcome.collectAsState()
    val loadingWelcome by vm.loadingWelcome.collectAsState()
    val messages by vm.messages.collectAsState()
    val streaming by vm.isStreaming.collectAsState()
    val error by vm.error.collectAsState()
    // rememberSaveable keeps the draft through configuration changes and activity recreation.
    var input by rememberSaveable { mutableStateOf("") }
    val scroll = rememberScrollState()
    // The effect is keyed on the message list, so every new list value scrolls to the bottom,
    // including each streamed update.
    LaunchedEffect(messages) { scroll.animateScrollTo(scroll.maxValue) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(model.orEmpty()) },
                navigationIcon = { IconButton(onClick = onChangeModel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Сменить модель") } },
                actions = {
                    IconButton(onClick = { vm.newChat() }) { Icon(Icons.Default.Add, "Новый чат") }
                    IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "Настройки") }
                },
            )
        },
        bottomBar = {
            Row(Modifier.navigationBarsPadding().imePadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(input, { input = it }, Modifier.weight(1f), placeholder = { Text("Сообщение") })
                // While a reply streams, the send button is swapped for a stop button.
                if (streaming) {
                    IconButton(onClick = { vm.stop() }) { Icon(Icons.Default.Close, "Остановить") }
                } else {
                    // The field is cleared right after the call, whatever sendMessage does with
                    // the text.
                    IconButton(onClick = { vm.sendMessage(input); input = "" }) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить") }
                }
            }
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(scroll).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A spinner shows while the welcome loads. The welcome itself is drawn as a separate
            // first item and is not part of messages.
            if (loadingWelcome) CircularProgressIndicator()
            (listOfNotNull(welcome?.let { ChatItem.Welcome(it) }) + messages).forEach { ChatItemView(vm, it) }
            // The error is drawn below the last item.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun ChatItemView(vm: ChatViewModel, item: ChatItem) {
    // Any ChatItem type that has no branch here draws nothing.
    when (item) {
        is ChatItem.Welcome -> Card(Modifier.fillMaxWidth()) { Text(item.text, Modifier.padding(12.dp)) }
        is ChatItem.UserMsg -> Text(
            item.text,
            Modifier.fillMaxWidth().padding(start = 48.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyLarge,
        )
        is ChatItem.AssistantMsg -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A finished step starts with "✓ " and one still running with "… ", for example "✓
            // word_count: 3 words".
            item.toolSteps.forEach { step ->
                Text(
                    (if (step.done) "✓ " else "… ") + "${step.name}: ${step.body}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Empty text, such as a reply that has only run tools so far, draws no Text node.
            if (item.text.isNotEmpty()) Text(item.text)
            // The block index goes along with the message id, so the view model knows which block
            // to extend.
            item.blocks.forEachIndexed { index, block -> VisualBlockView(block) { vm.loadMore(item.id, index) } }
            // The chips appear only once the message has stopped streaming.
            if (!item.isStreaming) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the chip that is already selected sends null. For example, with feedback
                // "like", tapping "Нравится" clears it, while tapping "Не нравится" sends
                // "dislike".
                listOf("like" to "Нравится", "dislike" to "Не нравится").forEach { (value, label) ->
                    FilterChip(
                        selected = item.feedback == value,
                        onClick = { vm.toggleFeedback(item.id, if (item.feedback == value) null else value) },
                        label = { Text(label) },
                    )
                }
            }
        }
    }
}
