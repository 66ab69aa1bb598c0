/*
 * Calls the given unlock callback directly from a suspend function.
 */
package de.ralvivik.app.ui

internal suspend fun entsperrenSuspend(entsperren: () -> Unit) = entsperren()
