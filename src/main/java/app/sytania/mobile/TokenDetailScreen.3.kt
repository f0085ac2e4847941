package app.sytania.mobile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Market snapshot grid: lays out price, change, market cap, liquidity, volume,
// age, venue and transaction counts in four rows of two cells.
@Composable
private fun MarketSnapshotGrid(detail: TokenDetail) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // Equal weight gives each cell half the row width.
        SnapshotCell(
            title = "Price",
            value = formatPrice(detail.priceUsd),
            color = InkNavy,
            modifier = Modifier.weight(1f)
        )
        SnapshotCell(
            title = "24h",
            value = run {
                // Read into a local so the null check narrows it. The arrow appears only for a
                // strictly positive or negative change, so zero shows without one.
                val c = detail.change24h
                val arrow = when {
                    c == null -> ""
                    c > 0 -> "\u25B2 "
                    c < 0 -> "\u25BC "
                    else -> ""
                }
                arrow + formatChange24h(c)
            },
            color = when {
                detail.change24h == null -> InkFaint
                // Zero counts as Positive here, so an unchanged price is colored like a gain even
                // though it has no arrow.
                detail.change24h >= 0.0 -> Positive
                else -> Negative
            },
            modifier = Modifier.weight(1f)
        )
    }
    Spacer(Modifier.height(10.dp))
    Row(modifier = Modifier.fillMaxWidth()) {
        SnapshotCell(
            title = "Market cap",
            value = formatCurrency(detail.marketCap),
            color = InkNavy,
            modifier = Modifier.weight(1f)
        )
        SnapshotCell(
            title = "Liquidity",
            value = formatCurrency(detail.liquidityUsd),
            color = InkNavy,
            modifier = Modifier.weight(1f)
        )
    }
    Spacer(Modifier.height(10.dp))
    Row(modifier = Modifier.fillMaxWidth()) {
        SnapshotCell(
            title = "Volume 24h",
            value = formatCurrency(detail.volume24h),
            color = InkNavy,
            modifier = Modifier.weight(1f)
        )
        SnapshotCell(
            title = "Age",
            value = formatAgeHours(detail.ageHours),
            color = InkNavy,
            modifier = Modifier.weight(1f)
        )
    }
    Spacer(Modifier.height(10.dp))
    Row(modifier = Modifier.fillMaxWidth()) {
        SnapshotCell(
            title = "Venue",
            value = detail.venue?.replaceFirstChar { it.uppercase() } ?: "\u2014",
            color = InkNavy,
            modifier = Modifier.weight(1f)
        )
        SnapshotCell(
            title = "Txns 24h",
            value = detail.txns24h?.let { "${it.buys}B / ${it.sells}S" } ?: "\u2014",
            color = InkNavy,
            modifier = Modifier.weight(1f)
        )
    }
}
