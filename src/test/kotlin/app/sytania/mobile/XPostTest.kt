/*
 * Checks the X-post controls: the feed row's control and the card's POST-BACKED chip start an
 * x.com intent, and a token without a link starts nothing and shows a toast.
 */
package app.sytania.mobile

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class XPostTest : AppTest() {
    @Test
    fun xControlOpensThePostOrToastsWithoutOne() {
        compose.waitForText("LUMA")
        compose.onNodeWithContentDescription("Open X post for LUMA").performClick()
        assertTrue(startedUrl()!!.startsWith("https://x.com/lumalabs/status/"))
        compose.onNodeWithContentDescription("Open X post for TIDE").performClick()
        // TIDE is expected to have no post link, so no activity is started and the toast is the
        // only feedback.
        assertNull(startedUrl())
        assertEquals("No X post link available", latestToast())
    }

    @Test
    fun postBackedChipOnTheTokenCardOpensThePost() {
        openCard("FERN")
        click("POST-BACKED")
        assertTrue(startedUrl()!!.startsWith("https://x.com/fernprotocol/status/"))
    }
}
