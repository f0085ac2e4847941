/*
 * Runs a token and thesis search and shows its state: a query field with a search button, a
 * post-backed filter chip, and a result area. The typed query and the filter are kept in saveable
 * state. runSearch starts a coroutine that clears the old results, calls ApiClient.search, and
 * then writes either items and queried or error, switching loading on and off around the call. The
 * result area shows, in priority order, the loading, error, prompt, no-match or list view. Saved
 * marks on cards come from the store's saved flow, and save toggles go back through the same
 * store.
 */
package app.sytania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(
    savedStore: SavedThesesStore,
    onOpenToken: (TokenDetail) -> Unit,
) {
    val context = LocalContext.current
    // Seeding with savedStore.current() lets the first frame show saved marks before the flow
    // emits anything.
    val saved by savedStore.saved.collectAsState(initial = savedStore.current())

    // Only query and postBackedOnly survive recreation through rememberSaveable; loading, items,
    // error and queried use plain remember and start over as null or empty.
    var query by rememberSaveable { mutableStateOf("") }
    var postBackedOnly by rememberSaveable { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf<List<FeedItem>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the query string returned by the server, not the typed text, so the no-match title
    // names the search that produced the empty list even after the user edits the field.
    var queried by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Kept so the next runSearch can cancel this job.
    var searchJob by remember { mutableStateOf<Job?>(null) }

    // A blank or whitespace-only query returns at once and leaves any shown results, error or
    // running job untouched.
    fun runSearch() {
        val q = query.trim()
        if (q.isEmpty()) return
        // A newer search cancels the one still in flight; its late reply is dropped below.
        searchJob?.cancel()
        // Clearing error and items before the call means a failed or empty earlier search never
        // shows beside the new spinner.
        searchJob = scope.launch {
            loading = true
            error = null
            items = null
            // runCatching also catches CancellationException, so the ensureActive call after it
            // rethrows for a cancelled job; the superseded job then writes neither items nor
            // error.
            runCatching { ApiClient.search(q, postBackedOnly) }
                .also { ensureActive() }
                .onSuccess {
                    items = it.items
                    queried = it.query
                }
                .onFailure { e ->
                    error = if (e is ApiException && (e.retryable || e.statusCode == 502)) {
                        "Search service unavailable — upstream is temporarily down."
                    } else {
                        // Retryable ApiExceptions and any 502 status get the fixed unavailable
                        // message above; every other failure shows its own message, or "Search
                        // failed" when the message is null.
                        e.message ?: "Search failed"
                    }
                }
            // A cancelled job never gets here, because ensureActive threw, so it cannot switch off
            // the spinner that belongs to the search that replaced it.
            loading = false
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { runSearch() }),
                singleLine = true,
                placeholder = { Text("Search tokens or theses") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = inkSoft) },
                trailingIcon = {
                    if (query.isNotBlank()) {
                        // Clearing resets only the text and items, which brings back the prompt
                        // view; a shown error and any running search are left as they are.
                        IconButton(onClick = {
                            query = ""
                            items = null
                        }) { Icon(Icons.Filled.Close, contentDescription = "Clear") }
                    }
                },
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = surfaceCream,
                    unfocusedContainerColor = surfaceCream,
                    cursorColor = inkNavy,
                    focusedBorderColor = inkNavy,
                    unfocusedBorderColor = hairlineBorder,
                ),
            )
            Spacer(Modifier.width(8.dp))
            // Goes through the same runSearch path as the keyboard's Search action.
            IconButton(
                onClick = { runSearch() },
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(amber),
            ) {
                Icon(Icons.Filled.Search, contentDescription = "Search", tint = CreamBg)
            }
        }

        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // When items is null (prompt, error or loading), toggling only flips the flag, and the
            // new value applies to the next search.
            FilterChip(
                selected = postBackedOnly,
                onClick = {
                    postBackedOnly = !postBackedOnly
                    // Re-run an already shown search with the new filter
                    if (query.isNotBlank() && items != null) runSearch()
                },
                label = {
                    Text(
                        "POST-BACKED ONLY",
                        color = if (postBackedOnly) CreamBg else inkSoft,
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = surfaceAlt,
                    labelColor = inkSoft,
                    selectedContainerColor = inkNavy,
                    selectedLabelColor = CreamBg,
                ),
            )
        }

        when {
            // Loading is checked first so the spinner hides every other state; error comes before
            // the items checks because runSearch sets items to null when it starts.
            loading -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { InlineLoadingState("Searching…") }

            error != null -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Retry reads the current query and filter, so it repeats the failed search only
                // if the field has not been edited since.
                ErrorState(message = error!!, onRetry = { runSearch() })
            }

            // Null items means no search has succeeded since the start, the last clear or the last
            // run: the initial screen, a cleared field, or a finished error.
            items == null -> EmptyState(
                title = "Find tokens or theses",
                subtitle = "Search by name, symbol, or a keyword in the thesis text.",
            )

            // A non-null empty list means a search finished and the server returned no matches.
            items!!.isEmpty() -> EmptyState(
                title = "No matches for '$queried'",
                subtitle = "Try a different symbol, name, or keyword.",
            )

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The header pluralises by count: 1 gives "1 result" and 3 gives "3 results". The
                // suffix follows the chip's current state, not the filter used for the results.
                item {
                    Text(
                        "${items!!.size} result${if (items!!.size == 1) "" else "s"}" +
                            if (postBackedOnly) " · POST-BACKED ONLY" else "",
                        color = inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Keys come from mintAddress, so each result must have a distinct mint address;
                // LazyColumn rejects duplicate keys. The saved flag is read before toggling so the
                // toast reports which way the toggle went. The list may already be null again here
                // (a re-run clears it) before this branch leaves composition, so it reads orEmpty().
                items(items = items.orEmpty(), key = { it.mintAddress }) { item ->
                    ThesisCard(
                        item = item,
                        saved = saved.any { it.mintAddress == item.mintAddress },
                        onOpen = { onOpenToken(it.toDetail()) },
                        onToggleSave = {
                            val was = savedStore.isSaved(item.mintAddress)
                            savedStore.toggle(SavedThesesStore.fromFeedItem(item))
                            toast(context, if (was) "Removed from Desk" else "Saved to Desk")
                        },
                        onOpenXPost = { feedItem ->
                            val url = xPostUrl(feedItem)
                            if (url != null) openBrowser(context, url)
                            else toast(context, "No X post link available")
                        },
                    )
                }
            }
        }
    }
}
