package app.sytania.mobile

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Card content for a token detail: header with save toggle, thesis, why-now text and the X post chip.
@Composable
private fun ColumnScope.TokenDetailCard(
    context: Context,
    store: SavedThesesStore,
    state: MutableState<TokenDetail>,
    isSaved: Boolean,
) {
    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TokenIcon(tokenDetail(state).imageUrl, tokenDetail(state).symbol, 56)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the name only the width left beside the star button, so long names
            // are cut off rather than pushing the button away.
            Column(Modifier.weight(1f)) {
                Text(
                    tokenDetail(state).name,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = inkNavy,
                )
                Text(tokenDetail(state).symbol, style = MaterialTheme.typography.bodyMedium, color = inkSoft)
            }
            // The saved flag is read from the store before toggling, so the toast names the action
            // just taken even if the isSaved parameter is stale.
            IconButton(onClick = {
                val key = tokenDetail(state).mintAddress
                val was = store.isSaved(key)
                store.toggle(SavedThesesStore.fromDetail(tokenDetail(state)))
                toast(context, if (was) "Removed from Desk" else "Saved to Desk")
            }) {
                // The icon follows the isSaved parameter rather than the store, so the caller must
                // recompose with the new value after a toggle.
                Icon(
                    imageVector = if (isSaved) Icons.Filled.Star else Icons.Outlined.Star,
                    contentDescription = if (isSaved) "Remove from Desk" else "Save to Desk",
                    tint = if (isSaved) amber else inkFaint,
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        // A blank thesis shows placeholder text, so the card never has an empty headline.
        Text(
            tokenDetail(state).thesis.ifBlank { "No thesis yet — see the market data." },
            style = MaterialTheme.typography.titleMedium,
            color = inkNavy,
            modifier = Modifier.fillMaxWidth(),
        )
        // The spacer sits inside the check, so a blank why-now leaves no gap.
        if (tokenDetail(state).whyNow.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(tokenDetail(state).whyNow, style = MaterialTheme.typography.bodyMedium, color = inkSoft)
        }

        if (tokenDetail(state).postBacked) {
            Spacer(Modifier.height(10.dp))
            PostBackedChip {
                // The link is resolved at tap time. It can still be null when postBacked is true,
                // so that case shows a toast.
                val url = xPostUrl(tokenDetail(state).toFeedItem())
                if (url != null) {
                    openBrowser(context, url)
                } else {
                    toast(context, "No X post link available")
                }
            }
        }
    }
}
