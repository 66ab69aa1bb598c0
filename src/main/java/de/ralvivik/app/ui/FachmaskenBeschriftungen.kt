/*
 * Supplies fixed button captions as top-level composable values that callers pass in as button
 * content.
 */
package de.ralvivik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stabile @Composable-Lambdas (ComposableSingletonClass), statt je Aufruf neu
// erzeugter Inline-Lambdas – Beschriftungen für Button/OutlinedButton.
internal val arrowLabel: @Composable () -> Unit = { Text(">") }

/**
 * The RowScope receiver matches the content slot of Material3 buttons; arrowLabel above lacks it,
 * so it fits only slots taking a plain composable lambda.
 */
internal val offlineRateLabel: @Composable RowScope.() -> Unit = { Text("Offline bewerten") }

internal val saveElectroLabel: @Composable RowScope.() -> Unit = { Text("Elektrocheck speichern") }

internal val saveMeasurementsLabel: @Composable RowScope.() -> Unit = { Text("Messungen speichern") }
