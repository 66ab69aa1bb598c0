/*
 * A finger signature pad that also exports the signature as a PNG data URL. Drag gestures add
 * points to the stroke in progress, which moves into the finished-stroke list when the drag ends.
 * The Canvas redraws the finished strokes plus the current one. The last measured canvas size sits
 * in a plain array so the export can size its bitmap to match. Clearing empties both lists and
 * reports null, while applying passes the data URL produced by alsPng to the callback.
 */
package de.ralvivik.app.ui

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.util.Base64

/** Feld zum Unterschreiben mit dem Finger; liefert ein PNG als Data-URL. */
@Composable
fun Unterschriftsfeld(
    titel: String,
    vorhanden: Boolean,
    uebernehmen: (String?) -> Unit,
) {
    // Fertige und gerade gezogene Linien.
    val linien = remember { mutableStateListOf<List<Offset>>() }
    // Points of the stroke being dragged; reset at each drag start and copied into linien when the
    // drag ends.
    val aktuelle = remember { mutableStateListOf<Offset>() }
    // Größe ohne State, damit Größenänderungen keine Recomposition auslösen.
    val groesse = remember { arrayOf(IntSize.Zero) }

    Column {
        Text(
            text = titel + if (vorhanden) " ✓" else "",
            style = MaterialTheme.typography.titleSmall,
        )
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .background(Color.White)
                .border(1.dp, Color.Gray)
                .onSizeChanged { groesse[0] = it }
                .pointerInput(Unit) {
                    // The Unit key installs the gesture handler once, so recomposition does not
                    // restart it.
                    detectDragGestures(
                        onDragStart = { pos ->
                            aktuelle.clear(); aktuelle.add(pos)
                        },
                        onDrag = { change, _ ->
                            aktuelle.add(change.position)
                        },
                        onDragEnd = { linien.add(aktuelle.toList()); aktuelle.clear() },
                    )
                },
        ) {
            (linien + listOf(aktuelle.toList())).forEach { punkte ->
                if (punkte.size >= 2) {
                    // Only strokes with at least two points get here: a path starts at the first
                    // point and joins each later point with a straight segment.
                    val pfad = Path().apply {
                        moveTo(punkte[0].x, punkte[0].y)
                        punkte.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    drawPath(pfad, Color.Black, style = Stroke(width = 4f))
                }
            }
        }

        Row {
            TextButton(onClick = {
                linien.clear(); aktuelle.clear(); uebernehmen(null)
            }) { Text("Löschen") }
            // Counts only finished strokes, so a drag still in progress is neither enough to
            // enable the button nor exported.
            TextButton(
                enabled = linien.isNotEmpty(),
                onClick = { uebernehmen(alsPng(linien, groesse[0])) },
            ) { Text("Übernehmen") }
        }
    }
}

/** Rendert die Linien auf einen weißen Bitmap-Canvas und kodiert als PNG-Data-URL. */
private fun alsPng(linien: List<List<Offset>>, groesse: IntSize): String {
    // createBitmap rejects a zero size, so an IntSize.Zero that was never updated yields a 1×1
    // bitmap instead of an exception.
    val breite = groesse.width.coerceAtLeast(1)
    val hoehe = groesse.height.coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(breite, hoehe, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    // An ARGB_8888 bitmap starts transparent; filling it white matches the on-screen background.
    canvas.drawColor(android.graphics.Color.WHITE)
    // Same black and 4-pixel width as the on-screen Stroke, in the same pixel coordinates.
    val stift = Paint().apply {
        color = android.graphics.Color.BLACK
        strokeWidth = 4f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    for (punkte in linien) {
        // A stroke with n points draws n−1 segments, for example 3 points give 0→1 and 1→2; a
        // single point draws nothing.
        for (i in 1 until punkte.size) {
            canvas.drawLine(
                punkte[i - 1].x, punkte[i - 1].y,
                punkte[i].x, punkte[i].y, stift,
            )
        }
    }
    val ausgabe = ByteArrayOutputStream()
    // PNG is lossless, so the quality value has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, ausgabe)
    val b64 = Base64.getEncoder().encodeToString(ausgabe.toByteArray())
    return "data:image/png;base64,$b64"
}
