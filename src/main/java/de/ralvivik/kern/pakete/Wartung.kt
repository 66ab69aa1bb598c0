/*
 * Serializable wrapper holding a list of Schritt entries in their given order.
 */
package de.ralvivik.kern.pakete

import kotlinx.serialization.Serializable

@Serializable
data class Wartung(val schritte: List<Schritt>)
