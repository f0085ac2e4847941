package app.sytania.mobile

/** Outcome of a trade, with the transaction signature when there is one. */
data class TradeMessage(
    val success: Boolean,
    val title: String,
    val body: String,
    val signature: String? = null,
)
