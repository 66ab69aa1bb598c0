package de.ralvivik.kern.pakete

import kotlinx.serialization.Serializable

/** Die zwei Farbsaetze hell und dunkel. */
@Serializable
data class Design(val hell: Farben, val dunkel: Farben)
