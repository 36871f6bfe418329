/*
 * Picks one screen from a local settings flag and the view model's selected model id: settings
 * comes first, then the model picker while no model is chosen, otherwise chat.
 */
package com.welnovo.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Корневой composable, переключающий экраны.
 *  - настройки (если открыты);
 *  - выбор модели (если модель не выбрана);
 *  - чат.
 */
@Composable
fun AppRoot(vm: ChatViewModel) {
    val activeModelId by vm.selectedModel.collectAsState()
    // Kept with plain remember, so the flag resets to false when the activity is recreated, unlike
    // rememberSaveable.
    var showSettings by remember { mutableStateOf(false) }

    when {
        showSettings -> SettingsScreen(vm = vm, onBack = { showSettings = false })
        activeModelId == null -> ModelPickerScreen(
            vm = vm,
            onModelSelected = { vm.selectModel(it) },
            onSettings = { showSettings = true },
        )
        else -> ChatScreen(
            vm = vm,
            onChangeModel = { vm.backToModels() },
            onSettings = { showSettings = true },
        )
    }
}
