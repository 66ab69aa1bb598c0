package de.ralvivik.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import de.ralvivik.app.daten.Fotoablage
import java.io.File
import java.util.UUID

/** Foto-Buttons (Kamera und optional Galerie).
 *  Kamera: ein Foto je Tipp (Systemkamera).
 *  Galerie: ein Bild je Auswahl. Beide Wege legen das Bild über [Fotoablage.lege] ab
 *  und reichen den Schlüssel an [hinzu] weiter; Fehler gehen an [fehler]. */
@Composable
fun FotoAufnahme(
    ablage: Fotoablage,
    /** Auch aus der Galerie wählbar? Sonst nur die Kamera. */
    galerie: Boolean,
    hinzu: (String) -> Unit,
    fehler: (String) -> Unit,
) {
    val context = LocalContext.current
    // Holds the file handed to the camera until its result arrives, because the result callback
    // only reports success and not the path; saved, so a recreated activity still knows it.
    var zielDatei by rememberSaveable { mutableStateOf<File?>(null) }

    val kameraStart = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { erfolg ->
        val datei = zielDatei
        if (erfolg && datei != null) {
            // Aufgenommenes Bild übernehmen, danach die temporäre Kamera-Datei löschen.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fotos", datei)
            // The authority must match the one used when launching. The file is deleted after the
            // copy in every case, since abschluss runs in finally.
            uebernimm(context, hinzu, ablage, fehler, uri) { datei.delete() }
        } else {
            datei?.delete() // Aufnahme abgebrochen → temporäre Datei verwerfen
        }
        // Cleared so a later result never refers to a file that is already deleted.
        zielDatei = null
    }

    val galerieStart = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        // Keine Auswahl getroffen → nichts zu tun.
        if (uri != null) {
            // No abschluss here: the picked image belongs to another app and must not be deleted.
            uebernimm(context, hinzu, ablage, fehler, uri)
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = {
            // Foto-Datei anlegen und die Kamera direkt in diese Datei schreiben lassen.
            val datei = File(ablage.kameraOrdner, "${UUID.randomUUID()}.jpg")
            zielDatei = datei
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fotos", datei)
            kameraStart.launch(uri)
        }, content = takePhotoLabel)
        if (galerie) {
            OutlinedButton(onClick = {
                galerieStart.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }, content = galleryLabel)
        }
    }
}

private fun uebernimm(
    context: Context,
    hinzu: (String) -> Unit,
    ablage: Fotoablage,
    fehler: (String) -> Unit,
    uri: Uri,
    abschluss: () -> Unit = {},
) {
    try {
        // openInputStream can return null. That case is thrown and reported through fehler like
        // any read error. The whole image is read into memory.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("Bild nicht lesbar")
        hinzu(ablage.lege(bytes))
    } catch (e: Exception) {
        fehler("Foto konnte nicht übernommen werden: ${e.message}")
    } finally {
        abschluss()
    }
}
