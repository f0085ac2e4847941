package app.sytania.mobile

/**
 * Normalized Thesis Card detail model.
 */
data class TokenDetail(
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
    // Card extras; null (quoteReady false) when built from a feed row.
    val decimals: Int?,
    val imageUrl: String?,
    val priceNative: String?,
    val quoteReady: Boolean,
)
