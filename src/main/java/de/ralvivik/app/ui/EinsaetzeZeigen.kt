/*
 * Switches the shown view to the Einsaetze list and does nothing else.
 */
package de.ralvivik.app.ui

import androidx.compose.runtime.MutableState

internal suspend fun einsaetzeZeigen(ansicht: MutableState<Ansicht>) {
    ansicht.value = Ansicht.Einsaetze
}
