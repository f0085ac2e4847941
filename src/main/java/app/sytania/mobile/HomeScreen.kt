/*
 * Shows a pull-to-refresh feed of theses from ApiClient.getFeed and picks among loading, error,
 * unavailable, empty and list views in a fixed order. A local load function handles both the first
 * fetch and later refreshes. It writes into remembered state that the when block reads on each
 * recomposition. Saved flags come from the store's saved flow, so cards redraw when the store
 * changes. Card taps open the detail, toggle the Desk entry with a toast, or open the X post in a
 * browser.
 */
package app.sytania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    savedStore: SavedThesesStore,
    onOpenToken: (TokenDetail) -> Unit
) {
    val context = LocalContext.current
    // Seeding with current() lets the first frame show saved marks before the flow emits.
    val saved by savedStore.saved.collectAsState(initial = savedStore.current())
    val items = remember { mutableStateOf<List<FeedItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // This holds upstreamOk from the last successful fetch and stays false until one succeeds.
    val loadedUpstreamOk = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // isRefresh picks the flag: refreshing drives the pull indicator, while loading replaces the
    // whole content with LoadingState.
    fun load(isRefresh: Boolean = false) {
        scope.launch {
            if (isRefresh) refreshing.value = true else loading.value = true
            // The old error is cleared so a retry does not keep showing it; on failure, items keep
            // their last successful value.
            error.value = null
            runCatching { ApiClient.getFeed(limit = 20) }
                .onSuccess { response ->
                    items.value = response.items
                    loadedUpstreamOk.value = response.upstreamOk
                }
                .onFailure { t ->
                    error.value = when (t) {
                        is ApiException -> if (t.retryable || t.statusCode == 502) {
                            "Service unavailable — upstream data is temporarily down."
                        } else {
                            t.message ?: "Failed to load the feed"
                        }
                        else -> t.message ?: "Failed to load the feed"
                    }
                }
            // Both flags reset after either outcome, because runCatching turns a thrown error into
            // onFailure instead of leaving the coroutine.
            loading.value = false
            refreshing.value = false
        }
    }

    // The Unit key runs the first load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { load(isRefresh = true) },
        modifier = Modifier.fillMaxSize()
    ) {
        // Order matters: an error outranks stale items, and an empty list counts as unavailable
        // unless upstream reported ok.
        when {
            loading.value -> LoadingState("Loading today's theses…")
            error.value != null -> ErrorState(error.value!!, onRetry = { load() })
            items.value.isEmpty() && !loadedUpstreamOk.value -> ErrorState("Service unavailable", onRetry = { load() })
            items.value.isEmpty() -> EmptyFeedState()
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // This empty leading entry adds one extra 12.dp spacedBy gap above the first card.
                item {}
                // Keys must be unique in a LazyColumn, so two feed items with the same mintAddress
                // would throw.
                items(items.value, key = { it.mintAddress }) { item ->
                    ThesisCard(
                        item = item,
                        saved = saved.any { it.mintAddress == item.mintAddress },
                        onOpen = { feed -> onOpenToken(feed.toDetail()) },
                        onToggleSave = {
                            val wasSaved = savedStore.isSaved(item.mintAddress)
                            savedStore.toggle(SavedThesesStore.fromFeedItem(item))
                            toast(context, if (wasSaved) "Removed from Desk" else "Saved to Desk")
                        },
                        onOpenXPost = { feed ->
                            val url = xPostUrl(feed)
                            if (url != null) openBrowser(context, url) else toast(context, "No X post link available")
                        }
                    )
                }
            }
        }
    }
}

/**
 * Only shown when the fetch succeeded, upstream reported ok, and the list came back empty.
 */
@Composable
private fun EmptyFeedState() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.Star, null, Modifier.padding(bottom = 16.dp), tint = inkFaint)
            Text(
                "No theses right now",
                style = MaterialTheme.typography.titleMedium,
                color = inkNavy,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                "Upstream is healthy but no profiles are available this minute. Pull to refresh.",
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = inkFaint,
                textAlign = TextAlign.Center
            )
        }
    }
}
