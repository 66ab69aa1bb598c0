/*
 * Wraps the mobile API in two OkHttp clients: `offen` sends requests without credentials and is
 * used for login and token refresh, while `client` derives from it and adds a bearer token read
 * from `speicher` on every request. On a 401, the inner `Erneuerer` refreshes the token once
 * through `offen` and retries with the new header. Login and refresh both write the access and
 * refresh tokens into `speicher`, and logout clears them. A blocked device or an unusable refresh
 * token clears the tokens and is reported through `ereignisse`. All calls block inside
 * `Dispatchers.IO`.
 */
package de.ralvivik.kern.api

import de.ralvivik.kern.pakete.ralvivikJson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp-Kapsel der RalviVik-Mobile-API.
 * Interceptor hängt das Token an; der Authenticator erneuert es transparent
 * bei 401 und meldet Sperren/Fehlender Login per Ereignis.
 */
class RalvivikApi(
    basisUrl: String,
    private val speicher: TokenSpeicher,
    private val ereignisse: Sitzungsereignisse,
    grundClient: OkHttpClient = OkHttpClient(),
) {
    /**
     * Trailing slashes are stripped because every path passed to `url` starts with "/", so a base
     * of "host/" joined with "/api" gives "host/api" rather than "host//api".
     */
    private val basis = basisUrl.trimEnd('/')
    internal val jsonTyp = "application/json; charset=utf-8".toMediaType()

    /** Roh-Client ohne Auth — für Anmeldung/Erneuerung. */
    internal val offen: OkHttpClient = grundClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** App-Client mit Auth-Interceptor und Erneuerer. */
    val client: OkHttpClient = offen.newBuilder()
        .addInterceptor { kette ->
            val token = speicher.zugangstoken
            // The token is read per request, so a value stored by login or refresh applies to
            // later calls. Without a token the request goes out bare, and any resulting 401
            // reaches the authenticator.
            kette.proceed(
                if (token != null)
                    kette.request().newBuilder().header("Authorization", "Bearer $token").build()
                else kette.request()
            )
        }
        .authenticator(Erneuerer())
        .build()

    fun url(pfad: String) = basis + pfad

    /** Anmelden. Signalisiert 2FA, statt zu werfen. */
    suspend fun anmelden(
        email: String,
        passwort: String,
        geraet: GeraetAngaben,
        code: String? = null,
    ): Anmeldeergebnis = withContext(Dispatchers.IO) {
        val koerper = ralvivikJson.encodeToString(AnmeldeAnfrage.serializer(), AnmeldeAnfrage(email, passwort, code, geraet))
        offen.newCall(
            Request.Builder().url(url("/api/mobile/v1/auth/anmelden"))
                .post(koerper.toRequestBody(jsonTyp)).build()
        ).execute().use { antwort ->
            val text = antwort.body.string()
            // Server rejections become `Abgelehnt` with status, message and error code. Network
            // failures from `execute` still propagate as exceptions.
            if (!antwort.isSuccessful) {
                return@withContext Anmeldeergebnis.Abgelehnt(
                    antwort.code, fehlertext(text), fehlercode(text)
                )
            }
            val roh = ralvivikJson.parseToJsonElement(text) as JsonObject
            // `content` is "true" for both a JSON boolean and the string "true". When it matches,
            // no tokens are stored.
            if (roh["mfaErforderlich"]?.jsonPrimitive?.content == "true") {
                return@withContext Anmeldeergebnis.MfaErforderlich
            }
            // Both tokens are stored before returning, so the interceptor sends the new access
            // token on the next call.
            val sitzung = ralvivikJson.decodeFromString(Sitzung.serializer(), text)
            speicher.zugangstoken = sitzung.zugangstoken
            speicher.erneuerungstoken = sitzung.erneuerungstoken
            Anmeldeergebnis.Erfolg(sitzung)
        }
    }

    /**
     * A non-null `etag` is sent as If-None-Match. A 304 returns `Unveraendert` without reading the
     * body, other failures throw `ApiFehler`, and success returns the ETag header (possibly null)
     * with the body.
     */
    suspend fun hole(pfad: String, etag: String? = null): Abruf =
        withContext(Dispatchers.IO) {
            val anfrage = Request.Builder().url(url(pfad))
                .apply { if (etag != null) header("If-None-Match", etag) }
                .get().build()
            client.newCall(anfrage).execute().use { antwort ->
                if (antwort.code == 304) return@withContext Abruf.Unveraendert
                val text = antwort.body.string()
                if (!antwort.isSuccessful)
                    throw ApiFehler(antwort.code, fehlertext(text), fehlercode(text))
                Abruf.Neu(antwort.header("ETag"), text)
            }
        }

    /** Vereinfachter Abruf ohne ETag. */
    @Throws(ApiFehler::class)
    suspend fun holeText(pfad: String): String =
        when (val abruf = hole(pfad)) {
            is Abruf.Neu -> abruf.body
            // No ETag was sent, so a 304 is not expected here and is turned into an error carrying
            // that status.
            Abruf.Unveraendert -> throw ApiFehler(304, "Unerwartet unverändert")
        }

    /** Roher Aufruf mit beliebiger HTTP-Methode; gibt Code + Text zurück. */
    suspend fun sende(
        methode: String,
        pfad: String,
        koerper: String?,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        // OkHttp rejects a body on GET and requires one on POST, so GET gets none and other
        // methods get `koerper`, or "{}" when it is null.
        val anfrage = Request.Builder().url(url(pfad))
            .method(methode, if (methode == "GET") null else (koerper ?: "{}").toRequestBody(jsonTyp))
            .build()
        // Status and text are returned unchecked, so the caller interprets error codes. The 401
        // refresh still applies because this uses `client`.
        client.newCall(anfrage).execute().use { it.code to it.body.string() }
    }

    /** Datei als multipart/form-data hochladen (für Uploads). */
    suspend fun sendeDatei(
        pfad: String,
        dateiname: String,
        mime: String,
        inhalt: ByteArray,
        clientRequestId: String,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        // Sends the request id as a plain field and the bytes as a file part, typed with `mime`.
        val koerper = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("clientRequestId", clientRequestId)
            .addFormDataPart("file", dateiname, inhalt.toRequestBody(mime.toMediaType()))
            .build()
        client.newCall(Request.Builder().url(url(pfad)).post(koerper).build())
            .execute().use { it.code to it.body.string() }
    }

    /** Abmelden. Token wird immer lokal gelöscht — auch bei Netzfehlern. */
    suspend fun abmelden() {
        withContext(Dispatchers.IO) {
            try {
                client.newCall(
                    Request.Builder().url(url("/api/mobile/v1/auth/abmelden"))
                        .post(ByteArray(0).toRequestBody(jsonTyp)).build()
                ).execute().close()
            } finally {
                // Runs even when `execute` throws, so tokens are cleared and the exception still
                // propagates afterwards.
                speicher.loesche()
            }
        }
    }

    internal fun fehlertext(body: String) = feld(body, "error") ?: "Unbekannter Fehler"
    internal fun fehlercode(body: String) = feld(body, "code")

    /**
     * Returns null for non-JSON text, a non-object root, a missing field, or a non-primitive field
     * (where `jsonPrimitive` throws and the exception is caught).
     */
    private fun feld(body: String, name: String): String? = try {
        (ralvivikJson.parseToJsonElement(body) as? JsonObject)?.get(name)?.jsonPrimitive?.content
    } catch (_: Exception) {
        null
    }

    /** Bei 401 Token still erneuern, um EINEN Neuversuch. */
    private inner class Erneuerer : Authenticator {
        override fun authenticate(route: Route?, response: Response): Request? {
            // Bereits ein Neuversuch → nicht erneut erneuern.
            if (response.request.header("X-Ralvivik-Erneuert") != null) return null
            // `peekBody` reads at most 4096 bytes without consuming the response. A blocked device
            // clears the tokens, and returning null hands the 401 to the caller.
            if (fehlercode(response.peekBody(4096).string()) == "GERAET_GESPERRT") {
                speicher.loesche()
                ereignisse.geraetGesperrt()
                return null
            }
            val altesToken = response.request.header("Authorization")?.removePrefix("Bearer ")
            // Locking on this authenticator makes concurrent 401s refresh only once. If requests
            // A1 and A2 both fail with token A and A1 stores token B, A2 sees B ≠ A and retries
            // with B instead of refreshing again.
            val neuesToken = synchronized(this) {
                val aktuell = speicher.zugangstoken
                if (aktuell != null && aktuell != altesToken) aktuell else erneuere()
            } ?: return null
            // The marker header makes a second 401 on this retry stop at the check above.
            return response.request.newBuilder()
                .header("Authorization", "Bearer $neuesToken")
                .header("X-Ralvivik-Erneuert", "1").build()
        }

        private fun erneuere(): String? {
            val rt = speicher.erneuerungstoken
            if (rt == null) {
                ereignisse.anmeldungNoetig()
                return null
            }
            // `JsonPrimitive(rt)` renders as a quoted, escaped JSON string, so the token cannot
            // break the object.
            val koerper = """{"erneuerungstoken":${JsonPrimitive(rt)}}"""
            // An IOException yields null without clearing tokens or firing an event, so a later
            // 401 can attempt the refresh again.
            return try {
                offen.newCall(
                    Request.Builder().url(url("/api/mobile/v1/auth/erneuern"))
                        .post(koerper.toRequestBody(jsonTyp)).build()
                ).execute().use { antwort ->
                    val text = antwort.body.string()
                    // A rejected refresh clears both tokens and reports either a blocked device or
                    // that login is needed, based on the error code.
                    if (!antwort.isSuccessful) {
                        speicher.loesche()
                        if (fehlercode(text) == "GERAET_GESPERRT") ereignisse.geraetGesperrt()
                        else ereignisse.anmeldungNoetig()
                        return null
                    }
                    val sitzung = ralvivikJson.decodeFromString(Sitzung.serializer(), text)
                    speicher.zugangstoken = sitzung.zugangstoken
                    speicher.erneuerungstoken = sitzung.erneuerungstoken
                    sitzung.zugangstoken
                }
            } catch (_: IOException) {
                null
            }
        }
    }
}
