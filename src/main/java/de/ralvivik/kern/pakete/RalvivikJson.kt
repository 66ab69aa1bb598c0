package de.ralvivik.kern.pakete

import kotlinx.serialization.json.Json

/**
 * Das eine Json, über das alles Dekodieren läuft. Pakete tragen Schlüssel, die die Modelle nicht
 * halten (etwa "typ" jedes Bausteins); sie werden übergangen.
 */
val ralvivikJson = Json { ignoreUnknownKeys = true }
