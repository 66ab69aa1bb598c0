package de.ralvivik.app

import android.app.KeyguardManager
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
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
import androidx.work.impl.WorkManagerImpl
import de.ralvivik.stubs.Server
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** Test base: the app as MainActivity shows it, against the server replacement. */
abstract class AppTestBasis {
    @get:Rule
    val compose: ComposeTestRule = createEmptyComposeRule()

    val app: RalvivikApp get() = ApplicationProvider.getApplicationContext()
    val adresse get() = "https://localhost:${server.port}"

    @Before
    fun geraet() {
        // WorkManager keeps static singletons across the tests of a sandbox.
        for (f in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        displaysperre(true)
    }

    fun displaysperre(an: Boolean) =
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(an)

    private var szene: ActivityScenario<MainActivity>? = null

    fun starte(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { szene?.close(); szene = it }

    fun szene() = szene!!

    /** Lets the app's own network work end while its screen is still there, then closes it. */
    @After
    fun schliessen() {
        val anrufe = runCatching { app.api()?.client?.dispatcher }.getOrNull()
        var ruhig = 0
        val ende = System.currentTimeMillis() + 20_000
        while (szene != null && ruhig < 5 && System.currentTimeMillis() < ende) {
            compose.waitForIdle()
            Thread.sleep(50)
            ruhig = if ((anrufe?.runningCallsCount() ?: 0) == 0) ruhig + 1 else 0
        }
        szene?.close()
    }

    fun tippe(feld: String, text: String) = compose.onNodeWithText(feld).performTextReplacement(text)

    /** Fills in the login screen and taps "Anmelden". */
    fun melde(email: String, passwort: String = "Wartung-2026", server: String = adresse) {
        tippe("Server-Adresse", server)
        tippe("E-Mail", email)
        tippe("Passwort", passwort)
        compose.onAllNodesWithText("Anmelden")[1].performScrollTo().performClick()
    }

    /** Login through the screen up to the appointments after the first sync. */
    fun angemeldet(email: String = ANNA): ActivityScenario<MainActivity> = starte().also {
        melde(email)
        warte(" · Stand ")
        abgeglichen()
    }

    /** Unlocks the lock screen through the device credential prompt. */
    fun entsperre() {
        warte("Entsperren")
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    /** Until the sync button is back, i.e. the sync has ended. */
    fun abgeglichen() = compose.waitUntil(20_000) { compose.onAllNodesWithText("…").fetchSemanticsNodes().isEmpty() }

    fun warte(text: String, zeit: Long = 30_000) = try {
        compose.waitUntil(zeit) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        throw AssertionError("'$text' fehlt:\n" + compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE), e)
    }

    /** Taps the [nr]th node that shows exactly [text], scrolled into view. */
    fun tippeAuf(text: String, nr: Int = 0) =
        compose.onAllNodesWithText(text)[nr].apply { runCatching { performScrollTo() } }.performClick()

    fun sieht(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    companion object {
        const val ANNA = "anna@beispielwerk.example"
        const val BEN = "ben@beispielwerk.example"
        const val CLARA = "clara@beispielwerk.example"
        lateinit var server: Server

        @JvmStatic @BeforeClass
        fun serverStarten() { server = Server() }

        @JvmStatic @AfterClass
        fun serverStoppen() = server.close()
    }
}
