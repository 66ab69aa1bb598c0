/*
 * Stores photos as downscaled JPEGs encrypted through Schluesselbund, each under a random UUID
 * reference that names its .bin file. lege rotates and shrinks the raw bytes before encrypting
 * them, lies decrypts by reference, and leere wipes both the photo folder and the camera cache.
 */
package de.ralvivik.app.daten

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import de.ralvivik.app.sicherheit.Schluesselbund
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.math.max

/**
 * Legt Fotos verkleinert und verschlüsselt im App-Speicher ab.
 */
class Fotoablage(
    context: Context,
    private val schluessel: Schluesselbund,
) {
    private val ordner = File(context.filesDir, "fotos").apply { mkdirs() }

    // Im Cache-Verzeichnis, getrennt vom Fotoordner.
    val kameraOrdner: File = File(context.cacheDir, "kamera").apply { mkdirs() }

    /**
     * Throws IllegalArgumentException when the bytes are no decodable image; nothing is written in
     * that case.
     */
    fun lege(roh: ByteArray): String {
        val bild = verkleinere(roh)
        val verweis = UUID.randomUUID().toString()
        File(ordner, "$verweis.bin").writeBytes(schluessel.verschluessele(bild))
        return verweis
    }

    fun lies(verweis: String): ByteArray? {
        val datei = File(ordner, "$verweis.bin")
        return if (datei.exists()) schluessel.entschluessele(datei.readBytes()) else null
    }

    fun loesche(verweis: String) {
        File(ordner, "$verweis.bin").delete()
    }

    fun leere() {
        ordner.listFiles()?.forEach { it.delete() }
        kameraOrdner.listFiles()?.forEach { it.delete() }
    }

    // Verkleinert auf höchstens MAX_KANTE Pixel Langkante, dreht nach Exif und speichert als JPEG.
    private fun verkleinere(roh: ByteArray): ByteArray {
        val bestimmung = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(roh, 0, roh.size, bestimmung)
        var skala = 1
        // Picks the largest power-of-two sample size that keeps the long edge at or above
        // MAX_KANTE. For a 5000-pixel edge, 5000/2=2500 passes and 5000/4=1250 fails, so skala is
        // 2.
        while (max(bestimmung.outWidth, bestimmung.outHeight) / (skala * 2) >= MAX_KANTE) skala *= 2

        val skaliert = BitmapFactory.Options().apply { inSampleSize = skala }
        val bitmap = BitmapFactory.decodeByteArray(roh, 0, roh.size, skaliert)
            ?: throw IllegalArgumentException("Kein lesbares Bild")

        // BitmapFactory beachtet die Exif-Ausrichtung nicht; darum wird hier gedreht.
        val drehung = when (
            ExifInterface(ByteArrayInputStream(roh))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        ) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Shrinks the rest of the way after sampling: 2000/2500 gives 0.8. Images already within
        // 2000 pixels get factor 1, so they are never enlarged.
        val faktor = minOf(1f, MAX_KANTE / max(bitmap.width, bitmap.height).toFloat())
        // Rotation and uniform scale share one matrix, so createBitmap applies both in a single
        // filtered pass.
        val matrix = Matrix().apply {
            postRotate(drehung)
            postScale(faktor, faktor)
        }
        val ziel = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val ausgabe = ByteArrayOutputStream()
        ziel.compress(Bitmap.CompressFormat.JPEG, 85, ausgabe)
        return ausgabe.toByteArray()
    }

    private companion object {
        const val MAX_KANTE = 2000
    }
}
