package app.sytania.mobile

/** One thesis row of the feed or of a search. */
data class FeedItem(
    val mintAddress: String,
    val symbol: String,
    val name: String,
    val thesis: String,
    val whyNow: String,
    val postBacked: Boolean,
    val priceUsd: Double?,
    val change24h: Double?,
    val marketCap: Double?,
    val liquidityUsd: Double?,
    val volume24h: Double?,
    val ageHours: Double?,
    val venue: String?,
    val txns24h: Txns?,
    val sourceUrls: List<String>,
    val profileUrl: String,
)
