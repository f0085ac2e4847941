package app.sytania.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.widget.Toast

fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/** Opens url in whatever app handles ACTION_VIEW; a tap does nothing when no app can. */
fun openBrowser(context: Context, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

private val X_POST = Regex("^https?://(www\\.)?(x|twitter)\\.com/[^/]+/status/\\d+.*")

/** The first source that is a post on X, or null. */
fun xPostUrl(item: FeedItem): String? = item.sourceUrls.firstOrNull { X_POST.matches(it) }

/** "$1,234.56", "$0.0123" or "$0.00001234": smaller prices get more decimals; "—" when unknown. */
fun formatPrice(value: Double?): String = when {
    value == null -> "—"
    value >= 1.0 -> "$%,.2f".format(value)
    value >= 0.01 -> "$%.4f".format(value)
    value > 0.0 -> "$%.8f".format(value)
    else -> "$0.00"
}

/** Signed percent with two decimals, "+12.30%"; "—" when unknown. */
fun formatChange24h(value: Double?): String = if (value == null) "—" else "%+.2f%%".format(value)

/** Compact dollars: "$1.25B", "$3.40M", "$12.5K", "$950.00"; "—" when unknown. */
fun formatCurrency(value: Double?): String = when {
    value == null -> "—"
    value >= 1e9 -> "$%.2fB".format(value / 1e9)
    value >= 1e6 -> "$%.2fM".format(value / 1e6)
    value >= 1e3 -> "$%.1fK".format(value / 1e3)
    else -> "$%.2f".format(value)
}

/** Token age: minutes under an hour, hours under two days, then days; "—" when unknown. */
fun formatAgeHours(hours: Double?): String = when {
    hours == null -> "—"
    hours < 1.0 -> "${(hours * 60).toInt()}m"
    hours < 48.0 -> "${hours.toInt()}h"
    else -> "${(hours / 24).toInt()}d"
}

/** First and last four characters of an address or signature: "7xKX…AsU3". */
fun shortAddress(address: String): String =
    if (address.length <= 10) address else "${address.take(4)}…${address.takeLast(4)}"

/** The backend's base64 transaction as the bytes the wallet signs. */
fun decodeTransactionBytes(transaction: String): ByteArray = Base64.decode(transaction, Base64.DEFAULT)
