package de.ralvivik.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import de.ralvivik.kern.pakete.Farben
import de.ralvivik.kern.pakete.Oberflaeche

/**
 * Das Farbschema aus dem Design des Oberflächenpakets, hell oder dunkel nach dem System;
 * ohne Paket Materials Vorgaben. `warnung` liegt auf tertiary.
 */
@Composable
fun RalvivikThema(oberflaeche: Oberflaeche?, content: @Composable () -> Unit) {
    val dunkel = isSystemInDarkTheme()
    val vorgabe = if (dunkel) darkColorScheme() else lightColorScheme()
    val farben = oberflaeche?.design?.let { if (dunkel) it.dunkel else it.hell }
    MaterialTheme(colorScheme = farben?.let { schema(vorgabe, it) } ?: vorgabe, content = content)
}

private fun schema(vorgabe: ColorScheme, f: Farben): ColorScheme {
    val text = farbe(f.text)
    return vorgabe.copy(
        primary = farbe(f.primaer),
        background = farbe(f.hintergrund),
        onBackground = text,
        surface = farbe(f.flaeche),
        onSurface = text,
        onSurfaceVariant = farbe(f.gedaempft),
        outline = farbe(f.linie),
        error = farbe(f.fehler),
        tertiary = farbe(f.warnung),
    )
}

/** "#RRGGBB" oder "#AARRGGBB". */
private fun farbe(hex: String): Color = Color(android.graphics.Color.parseColor(hex))
