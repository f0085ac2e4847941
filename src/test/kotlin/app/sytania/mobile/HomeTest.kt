/*
 * Covers the Home feed, switching between tabs, and the error states when the backend's upstream
 * is down or the backend is stopped.
 */
package app.sytania.mobile

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class HomeTest : AppTest() {
    @Test
    fun homeListsTheFeedAndTabsSwitch() {
        compose.onNodeWithText("Thesis Desk").assertExists()
        compose.waitForText("Creator-owned AI art tools with a live paying user base.")
        compose.onNodeWithText("FERN").assertExists()
        click("Search")
        compose.waitForText("Find tokens or theses")
        click("Desk")
        compose.waitForText("Nothing saved yet")
        click("Me")
        compose.waitForText("Sign in with your Solana wallet")
    }

    @Test
    fun upstreamOutageShowsErrorAndRetryLoadsFeed() {
        server.backend.upstreamOk = false
        // The activity is recreated so that the feed is fetched again while the outage is on.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Service unavailable — upstream data is temporarily down.")
        server.backend.upstreamOk = true
        click("Retry")
        compose.waitForText("LUMA")
    }

    @Test
    fun stoppedBackendShowsErrorWithRetry() {
        compose.waitForText("LUMA")
        server.backend.stop()
        compose.activityRule.scenario.recreate()
        // Waits only for the Retry button, then checks that no card from the earlier load is still
        // shown.
        compose.waitForText("Retry")
        compose.onNodeWithText("LUMA").assertDoesNotExist()
    }
}
