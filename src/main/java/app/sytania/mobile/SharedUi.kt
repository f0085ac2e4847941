/*
 * Draws the app's shared UI pieces: the thesis card, loading, empty and error states, a secondary
 * top bar, a token icon and the post-backed badge. Only TokenIcon keeps state, which is its loaded
 * image in produceState; the other pieces just draw their arguments. Every action goes back to the
 * caller through lambdas such as onOpen, onToggleSave, onOpenXPost, onRetry and onBack. Colors and
 * the monospace family come from the palette constants. Several slots take their content from
 * SharedUiContent's stored lambdas, so the same object is passed on every recomposition.
 */
package app.sytania.mobile

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A thesis row: token, price and change, thesis, why-now, badge, saved star and the X post control. */
@Composable
fun ThesisCard(
    item: FeedItem,
    saved: Boolean,
    onOpen: (FeedItem) -> Unit,
    onToggleSave: () -> Unit,
    onOpenXPost: (FeedItem) -> Unit,
    savedAgo: String? = null,
) {
    // A tap anywhere on the card calls onOpen, but taps on the badge and the two icon buttons
    // below are taken by those controls instead.
    Card(
        onClick = { onOpen(item) },
        modifier = Modifier.fillMaxWidth().border(1.dp, hairlineBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCream),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No image URL is passed here, so TokenIcon never starts a download and always
                // shows the symbol's initial.
                TokenIcon(null, item.symbol, 40)
                Spacer(Modifier.width(12.dp))
                // The weighted column takes all the width the price column leaves, and the
                // one-line ellipsis keeps a long name from wrapping.
                Column(Modifier.weight(1f)) {
                    Text(item.symbol, color = inkNavy, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    Text(item.name, color = inkSoft, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Column(horizontalAlignment = Alignment.End) {
                    // Monospace makes the price digits take equal widths from card to card.
                    Text(formatPrice(item.priceUsd), color = inkNavy, fontFamily = Mono, style = MaterialTheme.typography.labelLarge)
                    Text(
                        formatChange24h(item.change24h),
                        color = if ((item.change24h ?: 0.0) >= 0.0) positive else Negative,
                        fontFamily = Mono,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(item.thesis, color = inkNavy, style = MaterialTheme.typography.titleMedium)
            // A blank why-now drops both the text and its 6dp spacer, so the thesis is followed
            // directly by the 8dp gap.
            if (item.whyNow.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(item.whyNow, color = inkSoft, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge shows only for post-backed items, while the X icon below is always
                // there; both call onOpenXPost with this item.
                if (item.postBacked) PostBackedChip { onOpenXPost(item) }
                // This weighted spacer pushes the saved time and both icons to the right edge.
                Spacer(Modifier.weight(1f))
                // savedAgo defaults to null, so the saved time appears only when a caller passes
                // one.
                savedAgo?.let { Text(it, color = inkFaint, style = MaterialTheme.typography.labelSmall) }
                IconButton(onClick = { onOpenXPost(item) }) {
                    Icon(painterResource(R.drawable.ic_x_logo), contentDescription = "Open X post for ${item.symbol}", tint = inkNavy, modifier = Modifier.size(18.dp))
                }
                IconButton(onClick = onToggleSave) {
                    // The description switches with saved, for example "Save LUMA to Desk" or
                    // "Remove LUMA from Desk", and tests find the button by these strings.
                    Icon(
                        imageVector = if (saved) Icons.Filled.Star else Icons.Outlined.Star,
                        contentDescription = if (saved) "Remove ${item.symbol} from Desk" else "Save ${item.symbol} to Desk",
                        tint = if (saved) amber else inkFaint,
                    )
                }
            }
        }
    }
}

@Composable
fun LoadingState(text: String) {
    // Fills the whole screen and centers the spinner, for when there is nothing else to show yet.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = amber)
            Spacer(Modifier.height(12.dp))
            Text(text, color = inkSoft, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun InlineLoadingState(text: String) {
    // A small row that sits inside other content, with an 18dp spinner and a 2dp stroke instead of
    // the full-screen version.
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), color = amber, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, color = inkSoft, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    // spacedBy puts 16dp between the message and the button, with no need for a spacer.
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(message, color = errorText, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = inkNavy, contentColor = CreamBg),
            content = SharedUiContent.getRetryWithIcon(),
        )
    }
}

@Composable
fun EmptyState(title: String, subtitle: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = inkNavy, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, Modifier.padding(top = 8.dp), color = inkFaint, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun ErrorBanner(message: String, onRetry: () -> Unit) {
    // Only the start gets padding, because the TextButton at the end already has its own padding.
    Row(
        Modifier
            .fillMaxWidth()
            .background(dangerRed.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
            .border(1.dp, dangerRed, RoundedCornerShape(12.dp))
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(message, Modifier.weight(1f), color = errorText, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onRetry, content = SharedUiContent.getRetryText())
    }
}

@Composable
fun SecondaryTopBar(title: String, onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(surfaceCream)
            .border(1.dp, hairlineBorder)
            .statusBarsPadding()
            .height(56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back icon has its own "Back" description, since no text label goes with it.
        IconButton(onClick = onBack, content = SharedUiContent.getBackIcon())
        Text(title, color = inkNavy, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The token's image at imageUrl once it has loaded, else the symbol's initial in a circle. */
@Composable
fun TokenIcon(imageUrl: String?, symbol: String, size: Int) {
    // The value starts at null and the producer restarts whenever imageUrl changes, so a new URL
    // shows the initial again until its image has loaded.
    val image by produceState<ImageBitmap?>(null, imageUrl) {
        value = imageUrl?.let { url ->
            withContext(Dispatchers.IO) {
                // Any failure ends as null and keeps the initial: a bad URL, a network error, or
                // data that decodeStream cannot decode, which returns null and skips
                // asImageBitmap.
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
            }
        }
    }
    Box(Modifier.size(size.dp).clip(CircleShape).background(amberTint), contentAlignment = Alignment.Center) {
        // The delegated value is copied to a local so the null check can smart-cast it.
        val loaded = image
        if (loaded != null) {
            Image(loaded, contentDescription = "$symbol logo", modifier = Modifier.size(size.dp))
        } else {
            // Only the first character is shown, in upper case; an empty symbol gives empty text
            // on the tinted circle.
            Text(symbol.take(1).uppercase(), color = inkNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** The POST-BACKED badge; a tap opens the thesis's X post. */
@Composable
fun PostBackedChip(onClick: () -> Unit) {
    // RoundedCornerShape(50) is a percent, so both ends are fully round and the badge looks like a
    // pill.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        color = amberTint,
        contentColor = inkNavy,
        content = SharedUiContent.getPostBackedBadge(),
    )
}
