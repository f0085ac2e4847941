package app.sytania.mobile

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun SnapshotCell(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = inkFaint)
        Spacer(Modifier.height(2.dp))
        Text(value, style = MaterialTheme.typography.labelLarge, color = color, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun SourceLinkRow(label: String, url: String, context: Context) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { openBrowser(context, url) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the label text beside it already describes the row.
        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, tint = inkSoft, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        // The label takes the width left after the icon, so a long label is cut with an ellipsis
        // rather than pushing the row wider.
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = inkSoft,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Host without "www." plus path, cut to 36 chars; the raw URL if there is no host or parsing fails. */
private fun displayUrl(url: String): String = try {
    val uri = Uri.parse(url)
    val host = uri.host?.removePrefix("www.") ?: return url
    "$host${uri.path}".take(36)
} catch (_: Throwable) { url }

/** Trade card for the chosen side, amount and quote. */
@Composable
private fun TradeBlock(
    detail: TokenDetail,
    state: WalletState,
    side: String,
    amount: String,
    solBalance: Double?,
    tokenBalance: Double?,
    balanceLoaded: Boolean,
    quote: QuoteData?,
    quoteLoading: Boolean,
    quoteError: String,
    submitting: Boolean,
    onSide: (String) -> Unit,
    onAmount: (String) -> Unit,
    onGetQuote: () -> Unit,
    onApprove: () -> Unit,
) {
    // Any side other than "buy" is treated as a sell.
    val isBuy = side == "buy"
    val payToken = if (isBuy) "SOL" else detail.symbol
    val receiveToken = if (isBuy) detail.symbol else "SOL"
    val balanceText = if (isBuy) {
        // A null balance shows "Unavailable" once loading has finished and "—" before that. A
        // loaded balance is shown to four decimals, so 1.23456 becomes "1.2346 SOL".
        solBalance?.let { "%.4f SOL".format(it) } ?: if (balanceLoaded) "Unavailable" else "—"
    } else {
        tokenBalance?.let { "%.4f ${detail.symbol}".format(it) } ?: if (balanceLoaded) "Unavailable" else "—"
    }

    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, hairlineBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCream),
    ) {
        // Arguments are positional, so their order must match TradeBlockContent's parameter list
        // exactly. The trailing `this` passes the Card's column scope.
        TradeBlockContent(
            detail, amount, onAmount, quoteLoading, submitting, onGetQuote, quoteError,
            quote, state, onApprove, side, onSide, payToken, balanceText, receiveToken, this,
        )
    }
}
