/*
 * Signs out through the app, then returns the view to login.
 */
package de.ralvivik.app.ui

import androidx.compose.runtime.MutableState
import de.ralvivik.app.RalvivikApp

internal suspend fun abmelden(app: RalvivikApp, ansicht: MutableState<Ansicht>) {
    app.abmelden()
    ansicht.value = Ansicht.Anmeldung
}
