/*
 * Edits the server address, token and TLS flag as local drafts that reach the view model only on
 * Save. The sound switch writes each change straight through the view model. Each draft starts
 * from the stored settings and resets whenever that stored value changes.
 */
package com.welnovo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Настройки сервера и звука; поля начинаются с сохранённых значений. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: ChatViewModel, onBack: () -> Unit) {
    val settings by vm.settings.collectAsState()
    // The key is the stored value, so once a save, or any other change, updates settings, the
    // draft is rebuilt from the new value.
    var baseUrl by remember(settings.baseUrl) { mutableStateOf(settings.baseUrl) }
    var token by remember(settings.authToken) { mutableStateOf(settings.authToken) }
    var insecure by remember(settings.allowInsecureTls) { mutableStateOf(settings.allowInsecureTls) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Настройки") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") } },
        )
    }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(baseUrl, { baseUrl = it }, Modifier.fillMaxWidth(), label = { Text("Адрес сервера") })
            OutlinedTextField(token, { token = it }, Modifier.fillMaxWidth(), label = { Text("Токен") })
            SwitchRow("Разрешить небезопасный TLS", insecure) { insecure = it }
            // All three drafts are saved together, and nothing is stored before this tap.
            Button(onClick = { vm.saveSettings(baseUrl, token, insecure) }) { Text("Сохранить") }
            // This switch shows the stored value and calls the view model on every flip, with no
            // Save needed.
            SwitchRow("Звук по окончании ответа", settings.soundOnFinish) { vm.setSoundOnFinish(it) }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}
