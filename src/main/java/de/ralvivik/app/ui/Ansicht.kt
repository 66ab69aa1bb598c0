package de.ralvivik.app.ui

/** Die möglichen Ansichten der App; die Wartung trägt den Vorgang, zu dem sie gehört. */
internal sealed interface Ansicht {
  data object Anmeldung : Ansicht

  data object Einsaetze : Ansicht

  data object Gesperrt : Ansicht

  /**
   * Two Wartung values are equal exactly when their vorgangId matches.
   */
  data class Wartung(val vorgangId: String) : Ansicht
}
