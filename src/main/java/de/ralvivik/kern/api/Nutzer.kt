/*
 * Serializable user record, where display name and locale may be absent and then default to null.
 */
package de.ralvivik.kern.api

import kotlinx.serialization.Serializable

@Serializable
data class Nutzer(
    val id: String,
    val email: String,
    val role: String,
    val displayName: String? = null,
    val locale: String? = null,
)
