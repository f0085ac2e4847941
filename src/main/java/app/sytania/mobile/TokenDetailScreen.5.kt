package app.sytania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun SideTab(label: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .height(42.dp)
            .background(if (active) inkNavy else surfaceAlt, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = if (active) creamBg else inkSoft,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun QuoteResult(quote: QuoteData, inputSymbol: String, outputSymbol: String, token: TokenDetail) {
    val inputAmount = quote.inputAmount
    val outputAmount = quote.outputAmount
    // Any input amount of zero or below gives a rate of 0.0, so the Double division never yields
    // Infinity or NaN. For example, 2.0 in and 5.0 out gives 2.5.
    val rate = if (inputAmount > 0.0) outputAmount / inputAmount else 0.0
    val priceImpact = quote.priceImpactPct
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Quote",
            color = inkSoft,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        ResultRow("You pay", "${formatDecimal(inputAmount)} $inputSymbol")
        ResultRow("You receive", "${formatDecimal(outputAmount)} $outputSymbol")
        ResultRow("Rate", "1 $inputSymbol ≈ ${formatDecimal(rate)} $outputSymbol")
        // The impact string is shown as given with a percent sign, so "0.12" becomes "0.12%". A
        // null or blank value shows a dash instead.
        ResultRow("Price impact", priceImpact?.takeIf { it.isNotBlank() }?.let { "$it%" } ?: "—")
        // This row is fixed text and does not come from the quote.
        ResultRow("Slippage tolerance", "≤ 1%")
    }
}

@Composable
private fun ResultRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = inkSoft, style = MaterialTheme.typography.bodySmall)
        // The value stays on one line, and a long amount is cut with an ellipsis rather than
        // wrapping.
        Text(
            value,
            color = inkNavy,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
