/*
 * Serializable login request: e-mail, password, an optional code defaulting to null, and device
 * details.
 */
package de.ralvivik.kern.api

import kotlinx.serialization.Serializable

@Serializable
internal data class AnmeldeAnfrage(
    val email: String,
    val password: String,
    val code: String? = null,
    val geraet: GeraetAngaben,
)
