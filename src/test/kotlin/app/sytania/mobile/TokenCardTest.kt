/*
 * Tests the token card against the local backend: the refresh with its logo and links, the quote
 * numbers and bad amounts, a token with no route, a swap while signed out, a signed swap with its
 * Solscan link, and the mapped swap errors.
 */
package app.sytania.mobile

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.sytania.mobile.stubs.WalletApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TokenCardTest : AppTest() {
    /**
     * Must equal the LUMA mint in the backend's data file, as the expected link URLs are built
     * from it.
     */
    private val lumaMint = "6anbDQNCcVh2f6okexjaX1VGj6tEnizJ1kV5UTBS8Zhi"

    private fun enterAmount(amount: String) = compose.onNodeWithText("Amount (SOL)").performTextReplacement(amount)

    private fun approve(amount: String) {
        enterAmount(amount)
        click("Approve swap: SOL → LUMA")
    }

    @Test
    fun cardRefreshesAndItsLinksOpenTheBrowser() {
        openCard("LUMA")
        // The image comes with the refreshed detail only.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("LUMA logo")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("4120B / 2890S").assertExists()
        // The link is matched by its exact shown text: the URL without scheme and www, cut to 36
        // characters, 19 for example.com/tokens/ and 17 of the mint.
        click("example.com/tokens/$lumaMint".take(36))
        assertEquals("https://www.example.com/tokens/$lumaMint", startedUrl())
        click("View on Solscan")
        assertEquals("https://solscan.io/token/$lumaMint", startedUrl())
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Thesis Desk")
    }

    @Test
    fun quoteShowsAmountsFromPricesAndRejectsBadAmounts() {
        openCard("LUMA")
        enterAmount("1")
        click("Get quote")
        // 1 SOL at $150 for LUMA at $0.0421, less 0.0245% price impact.
        compose.waitForText("3562.07 LUMA")
        // Traced through the backend's quote: 1 × 150 = $150 in, times (1 − 0.000245), divided by
        // 0.0421, gives about 3562.07 LUMA.
        compose.onNodeWithText("1.0000 SOL").assertExists()
        compose.onNodeWithText("0.0245%").assertExists()
        for (bad in listOf("0", "abc")) {
            enterAmount(bad)
            click("Get quote")
            compose.waitForText("Enter a valid amount greater than zero.")
        }
    }

    @Test
    fun quoteWithoutRouteIsMapped() {
        openCard("MOTH")
        enterAmount("1")
        click("Get quote")
        compose.waitForText("No route found for this pair and amount.")
    }

    @Test
    fun swapWhileSignedOutNeedsAWallet() {
        openCard("LUMA")
        approve("1")
        compose.waitForText("Wallet required")
    }

    @Test
    fun signedInSwapIsSignedAndLinksToSolscan() {
        signIn()
        openCard("LUMA")
        compose.waitForText("Balance: 2.5000 SOL")
        approve("1")
        compose.waitForText("Swap submitted")
        compose.onNodeWithText("Signature: ", substring = true).assertExists()
        click("Open in Solscan ↗")
        val url = startedUrl()!!
        assertTrue(url, Regex("https://solscan.io/tx/[1-9A-HJ-NP-Za-km-z]{80,90}").matches(url))
        click("Sell")
        // The LUMA balance is still the data file's 1500, because the backend's balance reads only
        // that file.
        compose.waitForText("Balance: 1500.0000 LUMA")
    }

    @Test
    fun swapFailuresAreMapped() {
        signIn()
        openCard("LUMA")
        // 10 SOL passes the quote at 0.245% impact but exceeds the 2.5 SOL held, so prepare
        // answers success false before anything is signed.
        approve("10")
        compose.waitForText("Insufficient balance for this swap — nothing was sent.")
        WalletApp.approves = false
        approve("1")
        compose.waitForText("Approval cancelled in your wallet — nothing was sent.")
    }
}
