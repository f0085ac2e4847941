/*
 * Holds one saved thesis with its write-up, links and market figures, any of which may be null; as
 * a data class, instances compare by value.
 */
package app.sytania.mobile

data class SavedThesis(
    val mintAddress: String,
    val symbol: String,
    val name: String,
    val thesis: String,
    val whyNow: String,
    val postBacked: Boolean,
    val savedAt: Long,
    val priceUsd: Double?,
    val change24h: Double?,
    val marketCap: Double?,
    val liquidityUsd: Double?,
    val volume24h: Double?,
    val ageHours: Double?,
    val venue: String?,
    val sourceUrls: List<String>,
    val profileUrl: String,
    val imageUrl: String?,
    val live: Boolean,
)
