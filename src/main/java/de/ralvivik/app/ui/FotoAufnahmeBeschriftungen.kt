package de.ralvivik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stabile @Composable-Lambdas (ComposableSingletonClass), statt je Aufruf neu
// erzeugter Inline-Lambdas – Beschriftungen für OutlinedButton.
internal val takePhotoLabel: @Composable RowScope.() -> Unit = { Text("Foto aufnehmen") }

/**
 * Like takePhotoLabel, takes a RowScope receiver to fit the OutlinedButton content parameter.
 */
internal val galleryLabel: @Composable RowScope.() -> Unit = { Text("Aus Galerie") }
