/*
 * Lists the server's templates from ChatViewModel.templates. It asks for them once when the screen
 * enters composition and again on the refresh button. A loading spinner and any error are shown as
 * items above the list. Tapping a row passes that template's name to onModelSelected.
 */
package com.welnovo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Список шаблонов сервера; выбор открывает чат. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelPickerScreen(vm: ChatViewModel, onModelSelected: (String) -> Unit, onSettings: () -> Unit) {
    val templates by vm.templates.collectAsState()
    val loading by vm.loadingModels.collectAsState()
    val error by vm.error.collectAsState()
    // The effect is keyed on Unit, so it runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.loadModels() }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Выбор модели") },
            actions = {
                IconButton(onClick = { vm.loadModels() }) { Icon(Icons.Default.Refresh, "Обновить") }
                IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "Настройки") }
            },
        )
    }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            if (loading) item { CircularProgressIndicator(Modifier.padding(16.dp)) }
            // The error item is placed above the templates, so a stale list can still show under
            // it.
            error?.let { item { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) } }
            items(templates) { template ->
                ListItem(
                    headlineContent = { Text(template.name) },
                    supportingContent = { Text(template.tools.joinToString()) },
                    modifier = Modifier.clickable { onModelSelected(template.name) },
                )
            }
        }
    }
}
