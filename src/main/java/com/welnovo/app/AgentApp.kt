/*
 * Sets up the app's top-level composable: it obtains a ChatViewModel and hands it to AppRoot
 * inside MaterialTheme, so the screens under AppRoot get that same instance.
 */
package com.welnovo.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welnovo.app.ui.AppRoot
import com.welnovo.app.ui.ChatViewModel

/** Корень приложения: тема и экраны одной ChatViewModel. */
@Composable
fun AgentApp() {
    val vm: ChatViewModel = viewModel()
    MaterialTheme { AppRoot(vm) }
}
