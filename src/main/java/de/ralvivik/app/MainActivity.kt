package de.ralvivik.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import de.ralvivik.app.ui.Wurzel

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keine Bildschirmfotos und keine sichtbare Vorschau in der App-Liste (Recents).
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        // Fails with ClassCastException unless the manifest names RalvivikApp as the application
        // class.
        val app = application as RalvivikApp
        // Wurzel receives both the activity and the shared app object.
        setContent { Wurzel(this, app) }
    }
}
