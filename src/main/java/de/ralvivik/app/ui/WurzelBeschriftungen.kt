package de.ralvivik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stabile @Composable-Lambdas (ComposableSingletonClass), statt je Aufruf neu erzeugter
// Inline-Lambdas – Beschriftung für Button.
internal val unlockLabel: @Composable RowScope.() -> Unit = { Text("Entsperren") }
