package de.ralvivik.kern.regeln

import kotlinx.serialization.Serializable

/** Eine abgerufene Regeln-Freigabe mit Version, Schnittstelle und Dokument. */
@Serializable
data class RegelpaketAntwort(val regelVersion: String, val schnittstelle: Int, val dokument: String)
