/*
 * Exercises the Search screen against the local backend: results and the post-backed filter, the
 * empty and no-match states, an outage with Retry, and a race in which a slow earlier query must
 * not overwrite newer results.
 */
package app.sytania.mobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.CountDownLatch
import org.junit.Test

class SearchTest : AppTest() {
    /**
     * onNode needs exactly one node with a set-text action, so this assumes the screen has a
     * single editable field; clearing first keeps the new query from being appended to the old
     * one.
     */
    private fun search(query: String) {
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(query)
        compose.onNodeWithContentDescription("Search").performClick()
    }

    @Test
    fun searchFindsItemsAndTheFilterNarrowsThem() {
        click("Search")
        search("pay")
        compose.waitForText("2 results")
        compose.onNodeWithText("ORBIT").assertExists()
        click("POST-BACKED ONLY")
        compose.waitForText("1 result · POST-BACKED ONLY")
        compose.onNodeWithText("LUMA").assertExists()
        compose.onNodeWithText("ORBIT").assertDoesNotExist()
        search("zzz")
        compose.waitForText("No matches for 'zzz'")
        compose.onNodeWithContentDescription("Clear").performClick()
        compose.waitForText("Find tokens or theses")
    }

    @Test
    fun blankQuerySendsNothing() {
        click("Search")
        // The backend would refuse this anyway, because required() rejects a blank q; the test
        // checks that the app never shows Searching… and keeps its prompt.
        search("   ")
        compose.waitForIdle()
        compose.onNodeWithText("Find tokens or theses").assertExists()
        compose.onNodeWithText("Searching…").assertDoesNotExist()
    }

    @Test
    fun outageShowsErrorWithRetry() {
        click("Search")
        // With upstreamOk false, the backend answers 502 with retryable set before any search
        // runs.
        server.backend.upstreamOk = false
        search("fern")
        compose.waitForText("Search service unavailable — upstream is temporarily down.")
        server.backend.upstreamOk = true
        click("Retry")
        compose.waitForText("1 result")
        click("FERN")
        compose.waitForText("TRADE FERN")
    }

    @Test
    fun aSlowerEarlierSearchDoesNotReplaceTheNewerResults() {
        val release = CountDownLatch(1)
        // Only the request whose q is luma blocks; the fern request runs on its own server thread
        // and answers first.
        server.backend.beforeReply = { _, q -> if (q["q"] == "luma") release.await() }
        click("Search")
        search("luma")
        search("fern")
        compose.waitForText("Fern Protocol")
        release.countDown()
        // The timeout is swallowed; waiting two seconds lets the released luma reply land before
        // the checks.
        runCatching { compose.waitUntil(2_000) { compose.onAllNodesWithText("Luma Labs").fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithText("Luma Labs").assertDoesNotExist()
        compose.onNodeWithText("Fern Protocol").assertExists()
    }
}
