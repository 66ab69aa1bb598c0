package de.ralvivik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stabile @Composable-Lambdas (ComposableSingletonClass), statt je Aufruf neu erzeugter
// Inline-Lambdas – Beschriftungen für TextButton.
internal val clearLabel: @Composable RowScope.() -> Unit = { Text("Löschen") }

/**
 * Like clearLabel, takes a RowScope receiver to fit the TextButton content parameter.
 */
internal val applyLabel: @Composable RowScope.() -> Unit = { Text("Übernehmen") }
