package de.ralvivik.kern.api

import de.ralvivik.kern.pakete.OfflineNachweisAntwort
import kotlinx.serialization.Serializable

/** Sitzungsdaten: Token, Gerät, Offline-Nachweis und Nutzer. */
@Serializable
data class Sitzung(
    val zugangstoken: String,
    val zugangGueltigSekunden: Int,
    val erneuerungstoken: String,
    val erneuerungGueltigBis: String,
    val geraetId: String,
    val offlineNachweis: OfflineNachweisAntwort,
    val nutzer: Nutzer,
    /** Optionaler Signaturschlüssel; fehlt er, ist der Wert null. */
    val signaturSchluessel: String? = null,
    /** Gibt an, ob für diese Sitzung noch eine MFA-Einrichtung nötig ist. */
    val mfaEinrichtungErforderlich: Boolean = false,
)
