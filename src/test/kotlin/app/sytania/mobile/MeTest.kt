/*
 * Checks the Me screen against the local backend and the wallet class from stubs: sign-in, the
 * address and balance across a recreate, sign-out, a stale balance reply, a declined request, and
 * the outside links and About page.
 */
package app.sytania.mobile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.sytania.mobile.stubs.WalletApp
import org.junit.Assert.assertEquals
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Test

class MeTest : AppTest() {
    @Test
    fun signInShowsAddressAndBalanceSurvivesRestartAndSignsOut() {
        signIn()
        // The address is read back after sign-in rather than written as a constant, so the
        // expected short form matches whatever key this run's wallet holds.
        val address = WalletController(compose.activity).load().publicKey
        compose.onNodeWithText(shortAddress(address)).assertExists()
        // 2.5 SOL at the $150 SOL price makes the $375.00 shown.
        compose.waitForText("Balance: 2.500 SOL · ~$375.00")
        compose.activityRule.scenario.recreate()
        compose.waitForText(shortAddress(address))
        click("Sign out")
        compose.waitForText("Sign in with your Solana wallet")
    }

    @Test
    fun aLateBalanceReplyFromBeforeSignOutIsDropped() {
        val release = CountDownLatch(1)
        val first = AtomicBoolean(true)
        // Only the first balance request is held: getAndSet clears the flag, so later balance
        // requests and all other paths answer at once.
        server.backend.beforeReply = { path, _ -> if (path == "/wallet/balance" && first.getAndSet(false)) release.await() }
        signIn()
        click("Sign out")
        compose.waitForText("Sign in with your Solana wallet")
        // With the upstream down, any balance request in the new session gets a 502, so a Balance
        // line after the release can only come from the held reply.
        server.backend.upstreamOk = false
        click("Sign in")
        compose.waitForText("Sign out")
        release.countDown()
        // The timeout is swallowed on purpose: the two seconds give the stale reply time to
        // arrive, and the next line is the real check.
        runCatching { compose.waitUntil(2_000) { compose.onAllNodes(hasText("Balance:", substring = true)).fetchSemanticsNodes().isNotEmpty() } }
        compose.onNode(hasText("Balance:", substring = true)).assertDoesNotExist()
    }

    @Test
    fun declinedSignInShowsTheError() {
        WalletApp.approves = false
        click("Me")
        click("Sign in")
        compose.waitForText("Request declined in the wallet.")
        compose.onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun linksOpenTheBrowserAndAboutOpensAndCloses() {
        click("Me")
        compose.onNodeWithText("0 saved theses on your Desk").assertExists()
        click("Privacy policy")
        assertEquals("https://docs-host.example/privacy.html", startedUrl())
        click("About")
        compose.waitForText("WHY THESIS DESK")
        click("User agreement")
        assertEquals("https://app.example/eula.html", startedUrl())
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Sign in with your Solana wallet")
    }
}
