package de.ralvivik.kern.sync

/** Ein Outbox-Eintrag fuer den reinen Entscheidungskern. */
data class OutboxEintrag(
    val localId: String,
    val methode: String,
    val pfadVorlage: String,
    val koerper: String?,
    val abhaengigVon: String?,
    val versuche: Int,
)
