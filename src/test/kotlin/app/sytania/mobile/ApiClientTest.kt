/*
 * Checks ApiClient against the local backend from BackendRule: the health answer, and how HTTP
 * failures become an ApiException carrying the status, the backend's message and the retryable
 * flag.
 */
package app.sytania.mobile

import app.sytania.mobile.stubs.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule val server = BackendRule()

    /**
     * Runs block and returns what it threw; if block succeeds, exceptionOrNull gives null, the
     * cast itself throws, and the test fails.
     */
    private fun failure(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @Test
    fun healthAnswersAndReportsAnOutage() = runBlocking {
        assertEquals(Health("ok", true), ApiClient.getHealth())
        server.backend.upstreamOk = false
        assertEquals(Health("degraded", false), ApiClient.getHealth())
    }

    @Test
    fun wrongApiKeyIs401() {
        // A second backend that expects a different API key, so ApiClient's requests get a 401;
        // finally stops it even when an assertion fails.
        val other = Backend(apiKey = "another-key").start()
        ApiClient.baseUrl = other.url
        try {
            val e = failure { ApiClient.getFeed() }
            assertEquals(401, e.statusCode)
            assertEquals("Authentication failed (invalid API key).", e.message)
        } finally {
            other.stop()
        }
    }

    @Test
    fun unknownMintIs404WithTheBackendsError() {
        val e = failure { ApiClient.getTokenDetail("NoSuchMint") }
        assertEquals(404, e.statusCode)
        assertEquals("Token not found", e.message)
    }

    @Test
    fun outageIs502AndRetryable() {
        // An upstream outage becomes a 502 marked retryable, unlike the refusals in the last test.
        server.backend.upstreamOk = false
        val e = failure { ApiClient.search("fern") }
        assertEquals(502, e.statusCode)
        assertTrue(e.retryable)
    }

    @Test
    fun quoteAndPrepareRefusalsCarryTheBackendsError() {
        // Mints are found by searching for the symbol, so the test does not depend on the
        // backend's mint strings.
        val moth = runBlocking { ApiClient.search("moth").items.single().mintAddress }
        assertEquals("No route found for this token", failure { ApiClient.getQuote(moth, "buy", 1.0) }.message)
        val fern = runBlocking { ApiClient.search("fern").items.single().mintAddress }
        val e = failure { ApiClient.prepareSell("AnyWallet", 20.0, fern) }
        assertEquals("Insufficient FERN balance", e.message)
        assertFalse(e.retryable)
    }
}
