/*
 * Shared setup for the UI tests: BackendRule starts the local backend and points ApiClient at it,
 * the compose rule then launches MainActivity, and AppTest adds the text, intent, toast and
 * sign-in helpers.
 */
package app.sytania.mobile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.sytania.mobile.stubs.Backend
import app.sytania.mobile.stubs.WalletApp
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Starts the backend replacement on 127.0.0.1 and points ApiClient at it, before the activity starts. */
class BackendRule(private val apiKey: String = "YOUR_API_KEY") : ExternalResource() {
    lateinit var backend: Backend

    override fun before() {
        backend = Backend(apiKey = apiKey).start()
        // Port 0 lets the system pick a free port; url carries the port actually bound.
        ApiClient.baseUrl = backend.url
    }

    override fun after() = backend.stop()
}

/**
 * Uses onAllNodes so several matches don't fail the wait; after ten seconds waitUntil throws.
 */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** MainActivity on a screen tall enough that every list item is composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
abstract class AppTest {
    /**
     * Order 0 runs the backend rule first, so the activity launched by the order-1 compose rule
     * already finds the backend's address set.
     */
    @get:Rule(order = 0) val server = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun walletApproves() {
        // approves lives in a companion object shared by every test in the JVM, so a test that
        // declines must not leak into the next.
        WalletApp.approves = true
    }

    fun waitGone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Robolectric hands out each started activity once, so a second call returns the next one, or
     * null if there is none.
     */
    fun startedUrl(): String? = shadowOf(compose.activity).nextStartedActivity?.dataString

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    fun signIn() {
        click("Me")
        click("Sign in")
        compose.waitForText("Sign out")
    }

    /** Opens the token card from Home and waits for its refresh. */
    fun openCard(symbol: String) {
        click("Home")
        compose.waitForText(symbol)
        click(symbol)
        waitGone("Refreshing market data…")
    }
}
