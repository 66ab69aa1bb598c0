package de.ralvivik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stabile @Composable-Lambdas (ComposableSingletonClass), statt je Aufruf neu
// erzeugter Inline-Lambdas – Titel sowie Beschriftungen für TextButton/OutlinedButton.
internal val serverTitle: @Composable () -> Unit = { Text("Server") }

/**
 * The RowScope receiver matches the content parameter of TextButton and OutlinedButton.
 */
internal val logoutLabel: @Composable RowScope.() -> Unit = { Text("Abmelden") }

internal val backLabel: @Composable RowScope.() -> Unit = { Text("‹") }

/**
 * No receiver, like serverTitle, because titles fill plain composable slots.
 */
internal val finishTitle: @Composable () -> Unit = { Text("Abschluss") }

internal val resendLabel: @Composable RowScope.() -> Unit = { Text("Erneut senden") }
