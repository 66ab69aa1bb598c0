/*
 * Serializable device details, where OS and app versions may be absent and then default to null.
 */
package de.ralvivik.kern.api

import kotlinx.serialization.Serializable

@Serializable
data class GeraetAngaben(
    val installationsId: String,
    val name: String,
    val osVersion: String? = null,
    val appVersion: String? = null,
)
