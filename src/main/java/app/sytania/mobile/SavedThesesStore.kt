/*
 * Keeps the user's saved theses as a single JSON array string in private SharedPreferences,
 * mirrored in a MutableStateFlow that the UI can collect. The list is loaded once, when the store
 * is constructed. Every mutation builds a new immutable list and hands it to persist, which
 * updates the flow and then queues the disk write. Entries are identified by mintAddress. toggle
 * never adds a second entry for a mint that is already present, and it puts new entries at the
 * front. The companion functions turn a FeedItem or a TokenDetail into a SavedThesis without
 * touching storage.
 */
package app.sytania.mobile

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class SavedThesesStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("saved_theses", Context.MODE_PRIVATE)

    /**
     * This must stay below prefs, because loadAll runs during construction and reads prefs. If the
     * order were swapped, prefs would still be uninitialized when loadAll runs.
     */
    private val _saved = MutableStateFlow(loadAll())
    /**
     * Read-only view. A StateFlow emits only when the new list differs from the current one, so a
     * no-op remove notifies no collectors.
     */
    val saved: Flow<List<SavedThesis>> = _saved.asStateFlow()
    fun current(): List<SavedThesis> = _saved.value

    fun isSaved(mintAddress: String): Boolean = _saved.value.any { it.mintAddress == mintAddress }

    /** Adds the token if not already saved; removes it if it is. Returns the new saved state. */
    fun toggle(item: SavedThesis): Boolean {
        // Adding prepends, so the list is newest-first. For example, toggling C on [A, B] gives
        // [C, A, B] and returns true; toggling A then gives [C, B] and returns false.
        val existing = _saved.value.any { it.mintAddress == item.mintAddress }
        val next = if (existing) {
            _saved.value.filterNot { it.mintAddress == item.mintAddress }
        } else {
            listOf(item) + _saved.value
        }
        persist(next)
        return !existing
    }

    fun remove(mintAddress: String) {
        // Removing an absent mint leaves the list equal to before, but it is still written to
        // prefs.
        persist(_saved.value.filterNot { it.mintAddress == mintAddress })
    }

    /** Overwrite live fields for the given mint with a fresh snapshot. */
    fun updateSnapshot(
        mintAddress: String,
        priceUsd: Double?,
        change24h: Double?,
        marketCap: Double?,
        liquidityUsd: Double?,
        volume24h: Double?,
        venue: String?,
        ageHours: Double?,
        imageUrl: String?,
        live: Boolean,
    ) {
        // Only the entry matching the mint is replaced. Its identity and text fields, savedAt,
        // sourceUrls and profileUrl are kept. Any null argument clears the stored value rather
        // than keeping the old one. If no entry matches, the list is unchanged but is still
        // persisted.
        val next = _saved.value.map { item ->
            if (item.mintAddress != mintAddress) return@map item
            item.copy(
                priceUsd = priceUsd,
                change24h = change24h,
                marketCap = marketCap,
                liquidityUsd = liquidityUsd,
                volume24h = volume24h,
                ageHours = ageHours,
                venue = venue,
                imageUrl = imageUrl,
                live = live,
            )
        }
        persist(next)
    }

    private fun persist(list: List<SavedThesis>) {
        // Memory is updated before disk, so readers see the new list at once. apply() writes
        // asynchronously, so a crash right afterwards can lose the change.
        _saved.value = list
        prefs.edit().putString(KEY_JSON, encode(list)).apply()
    }

    private fun loadAll(): List<SavedThesis> {
        // No stored key yet, as on first launch, means an empty list.
        val raw = prefs.getString(KEY_JSON, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            // getJSONObject throws if any element is not an object. The catch then discards the
            // whole list, not just the bad entry.
            List(arr.length()) { idx -> decode(arr.getJSONObject(idx)) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun encode(list: List<SavedThesis>): String {
        val arr = JSONArray()
        list.forEach { item ->
            arr.put(
                JSONObject().apply {
                    put("mintAddress", item.mintAddress)
                    put("symbol", item.symbol)
                    put("name", item.name)
                    put("thesis", item.thesis)
                    put("whyNow", item.whyNow)
                    put("postBacked", item.postBacked)
                    put("savedAt", item.savedAt)
                    // JSONObject.NULL keeps the key present with an explicit JSON null, because
                    // putting a Kotlin null into a JSONObject removes the key instead.
                    put("priceUsd", item.priceUsd ?: JSONObject.NULL)
                    put("change24h", item.change24h ?: JSONObject.NULL)
                    put("marketCap", item.marketCap ?: JSONObject.NULL)
                    put("liquidityUsd", item.liquidityUsd ?: JSONObject.NULL)
                    put("volume24h", item.volume24h ?: JSONObject.NULL)
                    put("ageHours", item.ageHours ?: JSONObject.NULL)
                    // When read back, optString turns a JSON null into the text "null". That is
                    // why decode filters that literal as well as blank strings.
                    put("venue", item.venue ?: JSONObject.NULL)
                    put("sourceUrls", JSONArray(item.sourceUrls))
                    put("profileUrl", item.profileUrl)
                    put("imageUrl", item.imageUrl ?: JSONObject.NULL)
                    put("live", item.live)
                },
            )
        }
        return arr.toString()
    }

    /**
     * Tolerant decode: missing strings become empty, postBacked becomes false, live becomes true,
     * and a missing savedAt becomes the load time.
     */
    private fun decode(obj: JSONObject): SavedThesis = SavedThesis(
        mintAddress = obj.optString("mintAddress", ""),
        symbol = obj.optString("symbol", ""),
        name = obj.optString("name", ""),
        thesis = obj.optString("thesis", ""),
        whyNow = obj.optString("whyNow", ""),
        postBacked = obj.optBoolean("postBacked", false),
        savedAt = obj.optLong("savedAt", System.currentTimeMillis()),
        priceUsd = obj.optNullableDouble("priceUsd"),
        change24h = obj.optNullableDouble("change24h"),
        marketCap = obj.optNullableDouble("marketCap"),
        liquidityUsd = obj.optNullableDouble("liquidityUsd"),
        volume24h = obj.optNullableDouble("volume24h"),
        ageHours = obj.optNullableDouble("ageHours"),
        venue = obj.optString("venue").takeIf { it.isNotBlank() && it != "null" },
        sourceUrls = runCatching {
            // runCatching confines a malformed sourceUrls value to this field, yielding an empty
            // list instead of failing the whole load. Blank URLs are dropped.
            val arr = obj.optJSONArray("sourceUrls") ?: JSONArray()
            List(arr.length()) { idx -> arr.optString(idx, "") }.filter { it.isNotBlank() }
        }.getOrDefault(emptyList()),
        profileUrl = obj.optString("profileUrl", ""),
        imageUrl = obj.optString("imageUrl").takeIf { it.isNotBlank() && it != "null" },
        live = obj.optBoolean("live", true),
    )

    /**
     * fromFeedItem always leaves imageUrl null, which updateSnapshot can fill in later, while
     * fromDetail copies it. Both builders mark the entry live and default savedAt to the current
     * time.
     */
    companion object {
        // This key lives inside the "saved_theses" preferences file; renaming it would orphan
        // previously saved data.
        private const val KEY_JSON = "saved_theses_json"

        /** Snapshot a FeedItem into a SavedThesis (no network). */
        fun fromFeedItem(item: FeedItem, savedAt: Long = System.currentTimeMillis()): SavedThesis =
            SavedThesis(
                mintAddress = item.mintAddress,
                symbol = item.symbol,
                name = item.name,
                thesis = item.thesis,
                whyNow = item.whyNow,
                postBacked = item.postBacked,
                savedAt = savedAt,
                priceUsd = item.priceUsd,
                change24h = item.change24h,
                marketCap = item.marketCap,
                liquidityUsd = item.liquidityUsd,
                volume24h = item.volume24h,
                ageHours = item.ageHours,
                venue = item.venue,
                sourceUrls = item.sourceUrls,
                profileUrl = item.profileUrl,
                imageUrl = null,
                live = true,
            )

        /** Snapshot a full TokenDetail into a SavedThesis. */
        fun fromDetail(detail: TokenDetail, savedAt: Long = System.currentTimeMillis()): SavedThesis =
            SavedThesis(
                mintAddress = detail.mintAddress,
                symbol = detail.symbol,
                name = detail.name,
                thesis = detail.thesis,
                whyNow = detail.whyNow,
                postBacked = detail.postBacked,
                savedAt = savedAt,
                priceUsd = detail.priceUsd,
                change24h = detail.change24h,
                marketCap = detail.marketCap,
                liquidityUsd = detail.liquidityUsd,
                volume24h = detail.volume24h,
                ageHours = detail.ageHours,
                venue = detail.venue,
                sourceUrls = detail.sourceUrls,
                profileUrl = detail.profileUrl,
                imageUrl = detail.imageUrl,
                live = true,
            )
    }
}
