package de.ralvivik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stabile @Composable-Lambdas (ComposableSingletonClass), statt je Aufruf neu
// erzeugter Inline-Lambdas – Beschriftungen für TextButton und der Platzhalter der Teilesuche.
internal val minusLabel: @Composable RowScope.() -> Unit = { Text("\u2212") }

internal val plusLabel: @Composable RowScope.() -> Unit = { Text("+") }

/**
 * Unlike the labels in this file, takes no RowScope receiver, because a text field placeholder
 * slot expects a plain composable.
 */
internal val searchPrompt: @Composable () -> Unit = { Text("Teil suchen (Name oder Nummer)") }
