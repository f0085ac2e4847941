package app.sytania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun TradeResultBanner(
    message: TradeMessage,
    modifier: Modifier = Modifier,
) {
    // Read during composition because composition locals cannot be read inside the onClick lambda.
    val context = LocalContext.current
    val accent = if (message.success) positive else dangerRed
    // Same hue as the border at 10% alpha, drawn over the cream card container.
    val background = (if (message.success) positive else dangerRed).copy(alpha = 0.10f)
    Card(
        modifier = modifier.border(1.dp, accent, RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCream),
    ) {
        Box(
            modifier = Modifier
                .background(background, RoundedCornerShape(12.dp))
                .padding(16.dp),
        ) {
            Column {
                Text(
                    text = message.title,
                    color = if (message.success) positive else errorText,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = message.message,
                    color = inkNavy,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Copied to a local so the null check smart-casts it to non-null below.
                val signature = message.signature
                if (signature != null) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "Signature: ${shortAddress(signature)}",
                            color = inkSoft,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    // The link uses the full signature; only the label above is shortened.
                    TextButton(
                        onClick = { openBrowser(context, "https://solscan.io/tx/$signature") },
                        modifier = Modifier.padding(0.dp),
                    ) {
                        Text("Open in Solscan ↗")
                    }
                }
            }
        }
    }
}

// Smaller values get more decimal places so they stay readable.
private fun formatDecimal(value: Double): String {
    // Five decimal places by size: 1234.5678 gives "1234.57", 0.5 gives "0.5000", 0.00012 gives
    // "0.000120". Zero and negatives fall through to eight places. Kotlin's format uses the
    // default locale, so the separator may be a comma.
    return when {
        value >= 1000.0 -> "%.2f".format(value)
        value >= 1.0 -> "%.4f".format(value)
        value >= 0.01 -> "%.4f".format(value)
        value >= 0.0001 -> "%.6f".format(value)
        else -> "%.8f".format(value)
    }
}
