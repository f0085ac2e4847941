/*
 * Renders the account tab as one scrolling column of cards: a wallet card that shows either the
 * signed-in address and balance or a sign-in prompt, a count of saved theses, a block of link
 * rows, and a version label. Wallet state arrives as a parameter and is only read here; sign-in
 * and sign-out are launched in the screen's coroutine scope through signInWallet and
 * disconnectWallet, which get walletController and report the new state through onWalletChanged.
 * The balance is the only data fetched by this screen. A keyed effect clears and refetches it
 * whenever the public key changes, and a remembered Job lets each new fetch cancel the one before
 * it. The saved count follows the store's flow, and WalletSignInCard and MeLinkRow are the
 * building blocks the screen composes.
 */
package app.sytania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The two legal rows open these targets in the browser, and the version string is printed as-is at
 * the bottom of the list.
 */
private const val PRIVACY_URL = "https://docs-host.example/privacy.html"
private const val EULA_URL = "https://docs-host.example/eula.html"
private const val APP_VERSION = "Thesis Desk v1.0.0"

/**
 * MeScreen never writes to wallet, so the card only changes state when the caller recomposes it
 * with a new WalletState after onWalletChanged fires.
 */
@Composable
fun MeScreen(
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
    savedStore: SavedThesesStore,
    onOpenAbout: () -> Unit,
) {
    // collectAsState shows its initial value until the flow emits, so seeding it with current()
    // makes the first frame show the real count instead of a placeholder.
    val saved by savedStore.saved.collectAsState(initial = savedStore.current())
    // This scope is bound to the composition, so the balance fetch and the sign-in and sign-out
    // coroutines launched in it are cancelled when MeScreen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Null means there is nothing to show. It is reset before each key change and stays null when
    // the fetch fails, the wallet is disconnected or the key is blank, and in all of those cases
    // the balance line is omitted.
    var balanceText by remember { mutableStateOf<String?>(null) }

    // The Job is kept in remembered state so it survives recomposition and the next loadBalance
    // call can still reach the fetch that is in flight.
    var balanceJob by remember { mutableStateOf<Job?>(null) }

    // Fetches the SOL balance in the screen scope; failures leave the balance hidden. A pending
    // fetch for the previous wallet is cancelled first, so its late reply is dropped.
    fun loadBalance() {
        // The cancel runs before the connection check, so a wallet that has just disconnected
        // cannot receive a late balance for the old key.
        balanceJob?.cancel()
        if (wallet.connected && wallet.publicKey.isNotBlank()) {
            balanceJob = scope.launch {
                // Any exception from the request becomes null through getOrNull, so a failed fetch
                // leaves balanceText unchanged instead of crashing the screen.
                runCatching { ApiClient.getWalletBalance(wallet.publicKey) }
                    .getOrNull()
                    ?.let { data ->
                        val usd = data.solUsd
                        // The USD part is formatted first and spliced into the pattern, so the
                        // outer format only fills %.3f. For example, sol = 1.5 and solUsd = 20.0
                        // give "1.500 SOL · ~$30.00", and without a price the result is "1.500
                        // SOL".
                        balanceText = if (usd != null) {
                            "%.3f SOL · ~\$${"%.2f".format(usd * data.sol)}".format(data.sol)
                        } else {
                            "%.3f SOL".format(data.sol)
                        }
                    }
            }
        }
    }

    // The effect is keyed on the public key only. It runs on first composition and whenever the
    // key changes, but not when connected flips while the key stays the same. Clearing first stops
    // the previous wallet's balance from showing while the new one loads.
    LaunchedEffect(wallet.publicKey) {
        balanceText = null
        loadBalance()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // ── Hero / wallet card ────────────────────────────────────────────
        item {
            // Both checks are required: a wallet marked connected but with a blank key still falls
            // through to the sign-in card.
            if (wallet.connected && wallet.publicKey.isNotBlank()) {
                // Connected state
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, hairlineBorder, RoundedCornerShape(16.dp)),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = surfaceCream),
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // Avatar + address
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(44.dp)
                                    .background(amber, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The avatar is the key's first character in upper case, with "?"
                                // as the fallback when the key is empty.
                                Text(
                                    text = wallet.publicKey.firstOrNull()?.toString()?.uppercase() ?: "?",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = inkNavy,
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = shortAddress(wallet.publicKey),
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = inkNavy,
                                )
                                // This status line is fixed text and is not derived from any field
                                // of wallet.
                                Text(
                                    text = "Signed in · wallet-owned identity",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = positive,
                                )
                            }
                        }

                        // Balance
                        balanceText?.let { bal ->
                            Spacer(Modifier.height(12.dp))
                            // The spacer and this line are only emitted once a fetch has
                            // succeeded, so the card grows taller when the balance arrives.
                            Text(
                                text = "Balance: $bal",
                                style = MaterialTheme.typography.bodyMedium,
                                color = inkSoft,
                            )
                        }

                        Spacer(Modifier.height(16.dp))

                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    // The coroutine belongs to the screen scope, so leaving the
                                    // screen mid-call cancels it. The visible state only changes
                                    // once the caller applies what onWalletChanged delivers.
                                    disconnectWallet(walletController, onWalletChanged)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Sign out")
                        }
                    }
                }
            } else {
                // Signed-out state
                WalletSignInCard(
                    connecting = wallet.connecting,
                    error = wallet.error,
                    onSignIn = {
                        scope.launch {
                            // Repeat taps are only blocked after the caller passes back a wallet
                            // with connecting set, because that flag is what disables the button
                            // in WalletSignInCard.
                            signInWallet(walletController, onWalletChanged)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // ── Saved stat ────────────────────────────────────────────────────
        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, hairlineBorder, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceCream),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The star is amber when at least one thesis is saved and faint when the list
                    // is empty.
                    Icon(
                        Icons.Default.Star,
                        contentDescription = null,
                        tint = if (saved.isNotEmpty()) amber else inkFaint,
                    )
                    Spacer(Modifier.width(12.dp))
                    // "theses" for every count except 1.
                    Text(
                        text = "${saved.size} saved ${if (saved.size != 1) "theses" else "thesis"} on your Desk",
                        style = MaterialTheme.typography.bodyMedium,
                        color = inkNavy,
                    )
                }
            }
        }

        // ── Links ─────────────────────────────────────────────────────────
        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, hairlineBorder, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceCream),
            ) {
                Column(modifier = Modifier.padding(vertical = 4.dp)) {
                    // Both About and Data sources invoke the same onOpenAbout callback, so they
                    // lead to the same destination.
                    MeLinkRow(
                        icon = Icons.Default.Info,
                        label = "About",
                        onClick = onOpenAbout,
                    )
                    HorizontalDivider(color = dividerCream, thickness = 1.dp)
                    MeLinkRow(
                        icon = Icons.Default.Person,
                        label = "Data sources",
                        onClick = onOpenAbout,
                    )
                    HorizontalDivider(color = dividerCream, thickness = 1.dp)
                    // The handler receives the context captured from LocalContext during
                    // composition, not one looked up at click time.
                    MeLinkRow(
                        icon = Icons.Default.Lock,
                        label = "Privacy policy",
                        onClick = {
                            openBrowser(context, PRIVACY_URL)
                        },
                    )
                    HorizontalDivider(color = dividerCream, thickness = 1.dp)
                    MeLinkRow(
                        icon = Icons.Default.Lock,
                        label = "User agreement",
                        onClick = {
                            openBrowser(context, EULA_URL)
                        },
                    )
                }
            }
        }

        // ── Version ───────────────────────────────────────────────────────
        item {
            // The version label sits in its own list item, so it scrolls with the cards and gets
            // the same 14.dp spacing.
            Text(
                text = APP_VERSION,
                style = MaterialTheme.typography.labelSmall,
                color = inkFaint,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * WalletSignInCard holds no state. The caller supplies connecting and error and decides what a tap
 * does, and the caller's modifier is applied before the border, so any size or padding it sets
 * wraps outside the outline.
 */
@Composable
fun WalletSignInCard(
    connecting: Boolean,
    error: String?,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.border(1.dp, hairlineBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCream),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(amberTint, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Person,
                    contentDescription = null,
                    tint = inkNavy,
                    modifier = Modifier.size(28.dp),
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Sign in with your Solana wallet",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = inkNavy,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Optional. Connect to prove wallet ownership via a signed message. The Desk works fully signed-out.",
                style = MaterialTheme.typography.bodySmall,
                color = inkFaint,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))

            // The connecting flag both disables the button and swaps its label for a spinner, so
            // the button cannot fire again until the caller clears the flag.
            Button(
                onClick = onSignIn,
                modifier = Modifier.fillMaxWidth(),
                enabled = !connecting,
                shape = RoundedCornerShape(12.dp),
            ) {
                if (connecting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = inkNavy,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Connecting…")
                } else {
                    Text("Sign in")
                }
            }

            // The error text and its spacer appear below the button only while error is non-null.
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = errorText,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * MeLinkRow makes the whole row clickable. Because clickable comes before padding, the touch area
 * and ripple include the padded space.
 */
@Composable
fun MeLinkRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons have a null contentDescription, so accessibility services announce only the
        // label.
        Icon(icon, contentDescription = null, tint = inkSoft, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = inkSoft,
            modifier = Modifier.weight(1f),
        )
        // The auto-mirrored chevron flips direction in right-to-left layouts, so it always points
        // toward the trailing edge.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = inkFaint)
    }
}
