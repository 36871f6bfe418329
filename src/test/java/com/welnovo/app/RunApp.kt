/*
 * Writes -Dserver and -Dtoken, or their defaults, into SettingsStore before MainActivity starts,
 * then waits until the templates arrive or an error appears. It then prints the semantics tree of
 * what is on screen, so a real server can be checked by hand.
 */
package com.welnovo.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import com.welnovo.app.data.SettingsStore
import com.welnovo.app.ui.ChatViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Not a test, run by name (README): stores -Dserver and -Dtoken as the app's settings, starts MainActivity under
 * Robolectric and prints the model picker that it shows.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking {
            SettingsStore(RuntimeEnvironment.getApplication()).run {
                // With no properties given, the address defaults to port 8080 on loopback and the
                // token to "", and WelnoVoApi sends no Authorization header for a blank token.
                setBaseUrl(System.getProperty("server", "http://127.0.0.1:8080"))
                setAuthToken(System.getProperty("token", ""))
            }
        }
    }).around(compose)

    @Test
    fun run() {
        val vm = ViewModelProvider(compose.activity)[ChatViewModel::class.java]
        // The wait ends on the first list of templates or the first error, for at most 15 seconds.
        compose.waitUntil(15000) { vm.templates.value.isNotEmpty() || vm.error.value != null }
        // The unmerged tree prints every node rather than merged groups.
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
