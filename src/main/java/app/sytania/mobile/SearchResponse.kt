/*
 * Bundles result items, their count, the query and upstream status.
 */
package app.sytania.mobile

data class SearchResponse(
    val items: List<FeedItem>,
    val count: Int,
    val empty: Boolean,
    val query: String,
    val upstreamOk: Boolean,
)
