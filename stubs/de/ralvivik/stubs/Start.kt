// Launcher that starts the app here, where Robolectric stands for the device: MainActivity with
// the real RalvivikApp from the manifest. It does the host's part and no more: the device has a
// screen lock, and, with -Dserver, -Demail and -Dpasswort, a person types them into the login
// screen and taps "Anmelden". Then it prints the screen's texts (the Compose semantics tree).
package de.ralvivik.stubs

import android.app.KeyguardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.ralvivik.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            val server = System.getProperty("server")
            if (server != null) {
                compose.onNodeWithText("Server-Adresse").performTextReplacement(server)
                compose.onNodeWithText("E-Mail").performTextReplacement(System.getProperty("email", ""))
                compose.onNodeWithText("Passwort").performTextReplacement(System.getProperty("passwort", ""))
                compose.onAllNodesWithText("Anmelden")[1].performScrollTo().performClick()
                // Until the login and the first sync are through (or have failed: then the screen says why).
                runCatching {
                    compose.waitUntil(30_000) {
                        compose.onAllNodesWithText(" · Stand ", substring = true).fetchSemanticsNodes().isNotEmpty() &&
                            compose.onAllNodesWithText("…").fetchSemanticsNodes().isEmpty()
                    }
                }
            }
            compose.waitForIdle()
            println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        }
    }
}
