package de.ralvivik.kern

/**
 * Ein Server, an dem sich die App anmeldet: ein Anzeigename und eine
 * feste Basis-URL, unter der /api/mobile/v1/ liegt.
 */
data class ServerZiel(val name: String, val basisUrl: String) {
    init {
        // Only HTTPS addresses are accepted; anything else fails at construction.
        require(basisUrl.startsWith("https://")) {
            "Nur HTTPS-Adressen erlaubt: $basisUrl"
        }
        // mobil() adds its own "/" before api, so a trailing slash here would produce "//api" in
        // every URL.
        require(!basisUrl.endsWith("/")) {
            "Basis-URL ohne abschliessenden Schraegstrich angeben: $basisUrl"
        }
    }

    /** Vollstaendige URL einer Mobile-API-Resource. */
    fun mobil(pfad: String): String = "$basisUrl/api/mobile/v1/${pfad.trimStart('/')}"

    companion object {
        // Die fest vorgegebenen Ziele.
        val VORGABEN = listOf(
            ServerZiel("Beispielwerk (Live)", "https://live.beispielwerk.example"),
            ServerZiel("Beispielwerk Staging (NAS)", "https://dev.beispielwerk.example"),
        )
    }
}
