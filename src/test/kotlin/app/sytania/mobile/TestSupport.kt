package app.sytania.mobile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import app.sytania.mobile.stubs.Backend
import org.junit.rules.ExternalResource

/** Starts the backend replacement on 127.0.0.1 and points ApiClient at it, before the activity starts. */
class BackendRule(private val apiKey: String = "YOUR_API_KEY") : ExternalResource() {
    lateinit var backend: Backend

    override fun before() {
        backend = Backend(apiKey = apiKey).start()
        ApiClient.baseUrl = backend.url
    }

    override fun after() = backend.stop()
}

fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
