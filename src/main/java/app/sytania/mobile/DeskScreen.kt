/*
 * Shows the theses kept in the saved store as a pull-to-refresh list and updates their live data
 * from the API. The list comes from the store's flow, seeded with its current contents. The
 * refresh helper fetches each token's details and writes them back through updateSnapshot, so the
 * list redraws from the flow and not from local copies. The refresh runs once on entry, then on
 * each pull or banner retry. Each card's remove action deletes its thesis from the store, and a
 * card tap hands the token to the caller.
 */
package app.sytania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Saved theses screen — pull to refresh re-fetches the live data of each saved token.
 * Kept on this device only via [SavedThesesStore].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeskScreen(savedStore: SavedThesesStore, onOpenToken: (TokenDetail) -> Unit) {
    val context = LocalContext.current
    // The initial value lets the first frame show stored entries instead of an empty state before
    // the flow emits.
    val saved by savedStore.saved.collectAsState(initial = savedStore.current())
    var refreshing by remember { mutableStateOf(false) }
    var refreshError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Fetches run one after another over the list as read when the loop starts. A failed token
    // does not stop the rest, and only sets a flag.
    fun refresh() {
        // An empty desk returns before launching, so the spinner never shows with nothing to
        // fetch.
        if (saved.isEmpty()) return
        scope.launch {
            refreshing = true
            // Clearing the error first means a retry removes an old banner until a new failure
            // sets it again.
            refreshError = null
            var anyErr = false
            saved.forEach { th ->
                runCatching { ApiClient.getTokenDetail(th.mintAddress) }
                    .onSuccess { d ->
                        savedStore.updateSnapshot(
                            th.mintAddress,
                            d.priceUsd, d.change24h, d.marketCap, d.liquidityUsd, d.volume24h,
                            d.venue, d.ageHours, d.imageUrl, true,
                        )
                    }
                    .onFailure { anyErr = true }
            }
            // One message covers any number of failures; tokens that failed keep their last stored
            // snapshot.
            if (anyErr) refreshError = "Some live prices could not be refreshed. Showing last-known data."
            refreshing = false
        }
    }

    // Unit as the key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { refresh() }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { refresh() },
        modifier = Modifier.fillMaxSize(),
    ) {
        if (saved.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier.padding(32.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.padding(bottom = 16.dp), tint = inkFaint)
                    Text(
                        "Nothing saved yet",
                        color = inkNavy,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "Tap the star on any thesis to save it here. Your desk is stored on this device only — no server sync.",
                        color = inkFaint,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Text("Saved theses", color = inkNavy, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
                    // With one saved entry this reads "1 saved thesis · on this device"; any other
                    // count uses "theses".
                    Text(
                        "${saved.size} saved ${if (saved.size != 1) "theses" else "thesis"} · on this device" + if (refreshing) " · refreshing…" else "",
                        color = inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The banner is its own list item only while an error is set, and its retry reruns
                // the same refresh.
                refreshError?.let { msg -> item { ErrorBanner(msg) { refresh() } } }

                // Items are keyed by mint address, so each address must appear only once in the
                // list.
                items(saved, key = { it.mintAddress }) { thesis ->
                    val item = thesis.toFeedItem()
                    val savedLabel = "saved ${savedAgo(thesis.savedAt)}"
                    // The remembered lambdas keep the same identity across recompositions while
                    // their keys are unchanged. onRemove is keyed on the thesis, so it always
                    // removes the address of its own card.
                    val onOpen = remember(onOpenToken) { { it: FeedItem -> onOpenToken(it.toDetail()) } }
                    val onRemove = remember(savedStore, thesis, context) { { savedStore.remove(thesis.mintAddress); toast(context, "Removed from Desk") } }
                    val onXPost = remember(context) { { feed: FeedItem ->
                        val url = xPostUrl(feed)
                        // A null link shows a toast instead of opening the browser.
                        if (url != null) openBrowser(context, url) else toast(context, "No X post link available")
                    } }
                    // Every card here comes from the saved list, so saved is fixed to true and
                    // toggling the star removes the entry.
                    ThesisCard(
                        item = item,
                        saved = true,
                        savedAgo = savedLabel,
                        onOpen = onOpen,
                        onToggleSave = onRemove,
                        onOpenXPost = onXPost,
                    )
                }
                // The trailing spacer leaves room after the last card.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

/**
 * Turns elapsed whole minutes into a short label, using integer division that rounds down. For
 * example, 150 minutes gives 150 / 60 = 2, which shows "2h ago", and 3000 minutes gives 3000 /
 * 1440 = 2, which shows "2d ago".
 */
private fun savedAgo(savedAt: Long): String {
    val min = (System.currentTimeMillis() - savedAt) / 60_000
    return when {
        // A savedAt in the future gives a negative count, which also lands here.
        min < 1 -> "just now"
        min < 60 -> "${min}m ago"
        min < 1440 -> "${min / 60}h ago"
        else -> "${min / 1440}d ago"
    }
}
