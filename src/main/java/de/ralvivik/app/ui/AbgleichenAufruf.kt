/*
 * Forwards every argument unchanged to abgleichen, so callers get the same scope, texts and state
 * holders without a suspend call.
 */
package de.ralvivik.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.ralvivik.app.RalvivikApp
import kotlinx.coroutines.CoroutineScope

internal fun abgleichenAufruf(
    scope: CoroutineScope,
    app: RalvivikApp,
    texte: Texte,
    beschaeftigt: MutableState<Boolean>,
    meldung: MutableState<String?>,
    stand: MutableIntState,
) = abgleichen(scope, app, texte, beschaeftigt, meldung, stand)
