package de.ralvivik.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnmeldungTest : AppTestBasis() {

    @Test
    fun startZeigtAnmeldung() {
        starte()
        listOf("Ralvivik", "Anmelden", "E-Mail", "Passwort", "Beispielwerk (Live)", "Beispielwerk Staging (NAS)")
            .forEach { assertTrue(it, sieht(it)) }
    }

    @Test
    fun anmeldungSpeichertSitzungUndZeigtEinsaetze() {
        angemeldet()
        warte("Sonnenstudio Lindenhof")
        val z = app.zustand
        assertNotNull(z.zugangstoken); assertNotNull(z.erneuerungstoken); assertNotNull(z.signaturSchluessel)
        assertNotNull(z.offlineNachweis)
        assertEquals("Anna Berg", z.nutzerName)
        assertEquals(adresse, z.serverUrl)
        listOf("oberflaeche", "einsatzpaket", "regelpaket").forEach { assertNotNull(it, app.datenbank.lesePaket(it)) }
        val arbeit = WorkManager.getInstance(app).getWorkInfosForUniqueWork("abgleich").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, arbeit.state)
    }
}
