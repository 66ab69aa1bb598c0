package de.ralvivik.app.sicherheit

import android.app.KeyguardManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** Sperre der App über die Displaysperre des Geräts (Biometrie oder PIN, Muster, Passwort). */
object AppSperre {

    /** Hat das Gerät eine Displaysperre? */
    fun geraetGesichert(activity: FragmentActivity): Boolean =
        activity.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    /** Fragt die Displaysperre ab; [aufAbbruch] erhält den Fehlertext. */
    fun entsperren(activity: FragmentActivity, titel: String, aufErfolg: () -> Unit, aufAbbruch: (String) -> Unit) {
        val rueckmeldung = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = aufErfolg()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = aufAbbruch(errString.toString())
        }
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), rueckmeldung).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(titel)
                .setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
                .build(),
        )
    }
}
