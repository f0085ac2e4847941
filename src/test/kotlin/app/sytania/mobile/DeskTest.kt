/*
 * Drives the Desk tab through the app's UI: saving from Home, keeping saves when the activity is
 * recreated, the refresh-failure banner and its retry, and removing and opening a saved thesis.
 */
package app.sytania.mobile

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class DeskTest : AppTest() {
    /**
     * Waits for the symbol on Home, taps its save star by its content description and expects
     * "Saved to Desk" as the latest toast.
     */
    private fun saveFromHome(symbol: String) {
        compose.waitForText(symbol)
        compose.onNodeWithContentDescription("Save $symbol to Desk").performClick()
        assertEquals("Saved to Desk", latestToast())
    }

    @Test
    fun savedThesisShowsOnDeskAndSurvivesRestart() {
        saveFromHome("LUMA")
        click("Desk")
        compose.waitForText("saved just now")
        compose.onNodeWithText("1 saved thesis · on this device", substring = true).assertExists()
        // The saved thesis and its saved time must still show after the activity is recreated.
        compose.activityRule.scenario.recreate()
        compose.waitForText("LUMA")
        compose.onNodeWithText("saved just now").assertExists()
    }

    @Test
    fun failedRefreshShowsBannerAndItsRetryClearsIt() {
        saveFromHome("FERN")
        // The outage starts only after the save, so the Desk opens with a saved item whose live
        // prices cannot be fetched.
        server.backend.upstreamOk = false
        click("Desk")
        compose.waitForText("Some live prices could not be refreshed. Showing last-known data.")
        server.backend.upstreamOk = true
        click("Retry")
        waitGone("Some live prices could not be refreshed. Showing last-known data.")
    }

    @Test
    fun removeAndOpenFromDesk() {
        saveFromHome("LUMA")
        saveFromHome("TIDE")
        click("Desk")
        compose.waitForText("2 saved theses · on this device", substring = true)
        compose.onNodeWithContentDescription("Remove TIDE from Desk").performClick()
        assertEquals("Removed from Desk", latestToast())
        compose.waitForText("1 saved thesis · on this device", substring = true)
        click("LUMA")
        waitGone("Refreshing market data…")
        // On the detail screen the save control reads "Remove from Desk", which shows LUMA is
        // still saved.
        compose.onNodeWithContentDescription("Remove from Desk").assertExists()
    }
}
