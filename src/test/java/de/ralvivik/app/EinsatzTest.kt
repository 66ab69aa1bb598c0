package de.ralvivik.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EinsatzTest : AppTestBasis() {
    @Test
    fun wartung() {
        angemeldet()
        warte("Sonnenstudio Lindenhof")
        println(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
        compose.onNodeWithText("Wartung: Solarium S5 · SN-1001").performClick()
        warte("Übertragung")
        println(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
    }
}
