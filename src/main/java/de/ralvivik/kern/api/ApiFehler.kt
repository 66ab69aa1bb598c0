package de.ralvivik.kern.api

import java.io.IOException

/** Fehler der API mit Status und optionalem Code. */
class ApiFehler(val status: Int, meldung: String, val code: String? = null) : IOException(meldung)
