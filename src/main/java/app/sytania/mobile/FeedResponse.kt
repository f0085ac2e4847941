package app.sytania.mobile

/** A page of the feed; upstreamOk false marks an upstream outage. */
data class FeedResponse(
    val items: List<FeedItem>,
    val updatedAt: String,
    val upstreamOk: Boolean,
    val limit: Int,
    val offset: Int,
)
