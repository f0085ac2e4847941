/*
 * Wraps a JSON HTTP backend in suspend functions that each switch to the IO dispatcher, build a
 * query string or JSON body, and hand it to one blocking request helper. That helper sends to
 * baseUrl plus the endpoint, turns non-2xx statuses into ApiException and returns the parsed
 * response object. Each endpoint then reads fields with opt getters and defaults, so absent fields
 * become defaults rather than errors, and builds its result class. Feed, search and token detail
 * share one item parser. baseUrl is the only mutable shared state, and it is volatile so a change
 * is seen by requests on any thread.
 */
package app.sytania.mobile

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {

    /** The backend's base URL; runs and tests point it at the backend replacement on 127.0.0.1. */
    @Volatile var baseUrl: String = "https://backend.example/api"

    // ---- Backend endpoints ---------------------------------------------------

    suspend fun getFeed(limit: Int = 20, offset: Int = 0): FeedResponse =
        withContext(Dispatchers.IO) {
            // limit and offset are Ints and go into the query unencoded; the response's own limit
            // and offset replace the requested ones only when present.
            val json = request("/feed?limit=$limit&offset=$offset", "GET", null)
            FeedResponse(
                items = parseFeedItems(json.optJSONArray("items")),
                updatedAt = json.optString("updatedAt", ""),
                upstreamOk = json.optBoolean("upstreamOk", true),
                limit = json.optInt("limit", limit),
                offset = json.optInt("offset", offset),
            )
        }

    suspend fun search(
        query: String,
        postBackedOnly: Boolean = false,
        limit: Int = 20,
    ): SearchResponse = withContext(Dispatchers.IO) {
        // Form-encoding turns a space into "+" and "&" into "%26", so the query text cannot split
        // into extra parameters.
        val q = URLEncoder.encode(query, "UTF-8")
        // The flag is only sent when true, so false leaves the backend's default in place.
        val json = request("/search?q=$q${if (postBackedOnly) "&postBackedOnly=true" else ""}&limit=$limit", "GET", null)
        SearchResponse(
            items = parseFeedItems(json.optJSONArray("items")),
            count = json.optInt("count", 0),
            empty = json.optBoolean("empty", false),
            query = json.optString("query", query),
            upstreamOk = json.optBoolean("upstreamOk", true),
        )
    }

    suspend fun getTokenDetail(mintAddress: String): TokenDetail =
        withContext(Dispatchers.IO) {
            val enc = URLEncoder.encode(mintAddress, "UTF-8")
            // The token may sit under a "data" object or at the top level; the let accepts either
            // shape.
            parseTokenDetail(request("/tokens/$enc", "GET", null).let { it.optJSONObject("data") ?: it })
        }

    suspend fun getQuote(
        tokenMint: String,
        type: String,
        amount: Double,
        walletAddress: String? = null,
    ): QuoteData = withContext(Dispatchers.IO) {
        val enc = URLEncoder.encode(tokenMint, "UTF-8")
        // A null or blank wallet adds nothing to the query, while "abc" adds "&walletAddress=abc".
        val wallet = walletAddress
            ?.takeIf { it.isNotBlank() }
            ?.let { "&walletAddress=" + URLEncoder.encode(it, "UTF-8") }
            .orEmpty()
        // amount uses Kotlin's Double formatting, so 1.0 is sent as "1.0" and 0.0001 as "1.0E-4".
        val json = request("/swap/quote?tokenMint=$enc&type=$type&amount=$amount$wallet", "GET", null)
        // A missing data object throws first with the backend's error text; the success flag is
        // checked only after that, and a missing flag counts as success.
        val data = json.optJSONObject("data") ?: throw ApiException(
            json.optString("error", "Quote unavailable (no route). Please try again."),
        )
        if (json.optBoolean("success", true).not()) {
            throw ApiException(json.optString("error", "Quote unavailable (no route). Please try again."))
        }
        QuoteData(
            type = data.optString("type", type),
            inputAmount = data.optDouble("inputAmount", 0.0),
            outputAmount = data.optDouble("outputAmount", 0.0),
            inputMint = data.optString("inputMint", ""),
            outputMint = data.optString("outputMint", ""),
            // Kept as the raw string; a blank value becomes null.
            priceImpactPct = data.optString("priceImpactPct").takeIf { it.isNotBlank() },
            routePlan = data.optJSONArray("routePlan"),
        )
    }

    suspend fun prepareBuy(walletAddress: String, amount: Double, tokenMint: String): PrepareSwapData =
        prepareSwap("/swap/prepare-buy", walletAddress, amount, tokenMint)

    suspend fun prepareSell(walletAddress: String, amount: Double, tokenMint: String): PrepareSwapData =
        prepareSwap("/swap/prepare-sell", walletAddress, amount, tokenMint)

    /**
     * Shared by prepareBuy and prepareSell, which differ only in the endpoint they post to.
     */
    private suspend fun prepareSwap(
        endpoint: String,
        walletAddress: String,
        amount: Double,
        tokenMint: String,
    ): PrepareSwapData = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("walletAddress", walletAddress)
            .put("amount", amount)
            .put("tokenMint", tokenMint)
        val json = request(endpoint, "POST", body)
        val data = json.optJSONObject("data") ?: throw ApiException(
            json.optString("error", "Swap could not be prepared."),
        )
        if (json.optBoolean("success", true).not()) {
            throw ApiException(json.optString("error", "Swap could not be prepared."))
        }
        // Trimming makes a whitespace-only transaction count as empty, and the throw stops callers
        // before they receive a transaction with nothing in it.
        val tx = data.optString("transaction").trim()
        if (tx.isEmpty()) throw ApiException("Backend returned an empty transaction. Nothing was sent.")
        // inputAmount falls back to the requested amount, while expectedOutput goes through
        // optNullableDouble, so it is not given a numeric default like the other fields.
        PrepareSwapData(
            transaction = tx,
            recentBlockhash = data.optString("recentBlockhash", ""),
            inputAmount = data.optDouble("inputAmount", amount),
            expectedOutput = data.optNullableDouble("expectedOutput"),
            inputMint = data.optString("inputMint", ""),
            outputMint = data.optString("outputMint", ""),
        )
    }

    suspend fun getWalletBalance(walletAddress: String, tokenMint: String? = null): WalletBalanceData? =
        withContext(Dispatchers.IO) {
            val w = URLEncoder.encode(walletAddress, "UTF-8")
            val m = tokenMint?.takeIf { it.isNotBlank() }?.let { "&tokenMint=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
            val json = request("/wallet/balance?walletAddress=$w$m", "GET", null)
            // Unlike the quote and swap calls, a missing data object returns null instead of
            // throwing, so callers must treat null as no balance data.
            val data = json.optJSONObject("data") ?: return@withContext null
            val tokens = data.optJSONArray("tokens")
            val list = buildList {
                // getJSONObject throws a JSONException when an element is not an object, unlike
                // the opt getters used for the fields.
                if (tokens != null) for (i in 0 until tokens.length()) {
                    val t = tokens.getJSONObject(i)
                    add(
                        TokenBalance(
                            mintAddress = t.optString("mintAddress", ""),
                            balance = t.optDouble("balance", 0.0),
                            decimals = t.optInt("decimals", 0),
                            uiAmount = t.optDouble("uiAmount", 0.0),
                        ),
                    )
                }
            }
            WalletBalanceData(
                sol = data.optDouble("sol", 0.0),
                solUsd = data.optNullableDouble("solUsd"),
                tokens = list,
            )
        }

    suspend fun getHealth(): Health = withContext(Dispatchers.IO) {
        // status defaults to "unknown" and upstreamOk to false here, the reverse of the true
        // default used by feed and search.
        val json = request("/health", "GET", null)
        Health(json.optString("status", "unknown"), json.optBoolean("upstreamOk", false))
    }

    // ---- Parsing -------------------------------------------------------------

    internal fun parseFeedItems(arr: JSONArray?): List<FeedItem> =
        if (arr == null) emptyList() else List(arr.length()) { parseFeedItem(arr.getJSONObject(it)) }

    /**
     * venue is dropped when it is blank or the literal text "null"; profileUrl keeps an empty
     * string instead of becoming null.
     */
    private fun parseFeedItem(o: JSONObject): FeedItem = FeedItem(
        mintAddress = o.optString("mintAddress", ""),
        symbol = o.optString("symbol", ""),
        name = o.optString("name", "Unknown Token"),
        thesis = o.optString("thesis", ""),
        whyNow = o.optString("whyNow", ""),
        postBacked = o.optBoolean("postBacked", false),
        priceUsd = o.optNullableDouble("priceUsd"),
        change24h = o.optNullableDouble("change24h"),
        marketCap = o.optNullableDouble("marketCap"),
        liquidityUsd = o.optNullableDouble("liquidityUsd"),
        volume24h = o.optNullableDouble("volume24h"),
        ageHours = o.optNullableDouble("ageHours"),
        venue = o.optString("venue").takeIf { it.isNotBlank() && it != "null" },
        txns24h = o.optJSONObject("txns24h")?.let {
            // Missing counts become 0, and txns24h is null only when the whole object is absent.
            Txns(buys = it.optInt("buys", 0), sells = it.optInt("sells", 0))
        },
        sourceUrls = parseStringArray(o.optJSONArray("sourceUrls")),
        profileUrl = o.optString("profileUrl", ""),
    )

    /**
     * Copies every shared field from parseFeedItem and adds the detail-only ones. isNull is true
     * for both a missing key and a JSON null, so decimals is null in either case; a present
     * non-numeric value becomes 0.
     */
    internal fun parseTokenDetail(o: JSONObject): TokenDetail {
        val base = parseFeedItem(o)
        return TokenDetail(
            mintAddress = base.mintAddress,
            symbol = base.symbol,
            name = base.name,
            thesis = base.thesis,
            whyNow = base.whyNow,
            postBacked = base.postBacked,
            priceUsd = base.priceUsd,
            change24h = base.change24h,
            marketCap = base.marketCap,
            liquidityUsd = base.liquidityUsd,
            volume24h = base.volume24h,
            ageHours = base.ageHours,
            venue = base.venue,
            txns24h = base.txns24h,
            sourceUrls = base.sourceUrls,
            profileUrl = base.profileUrl,
            decimals = if (o.isNull("decimals")) null else o.optInt("decimals", 0),
            imageUrl = o.optString("imageUrl").takeIf { it.isNotBlank() && it != "null" },
            priceNative = o.optString("priceNative").takeIf { it.isNotBlank() && it != "null" },
            quoteReady = o.optBoolean("quoteReady", false),
        )
    }

    /**
     * Blank entries are removed, so ["x", "", " "] yields ["x"] and the list can be shorter than
     * the array.
     */
    private fun parseStringArray(a: JSONArray?): List<String> =
        if (a == null) emptyList() else List(a.length()) { a.optString(it, "") }.filter { it.isNotBlank() }

    // ---- HTTP core -----------------------------------------------------------

    internal fun request(endpoint: String, method: String, body: JSONObject?): JSONObject {
        // baseUrl is read once per call and the endpoint is appended as-is, so each endpoint must
        // begin with "/".
        val conn = URL(baseUrl + endpoint).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                setRequestProperty("Content-Type", "application/json")
                // Backend requires the API key (X-API-Key).
                setRequestProperty("x-api-key", "YOUR_API_KEY")
                // Timeouts are in milliseconds: 15 s to connect and 25 s to read. A timeout
                // surfaces as a SocketTimeoutException, an IOException, not as an ApiException.
                connectTimeout = 15_000
                readTimeout = 25_000
            }
            if (body != null) {
                conn.doOutput = true
                // The body must be written before responseCode is read; use closes the stream once
                // it is written.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // errorStream can be null, which leaves text empty. JSONObject("") then throws inside
            // each runCatching, so every error branch falls back to its default message.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            // For 502 the retryable flag is read from the body and defaults to true when the body
            // is not JSON or lacks the key.
            if (status == 502) {
                val retryable = runCatching { JSONObject(text).optBoolean("retryable", true) }.getOrDefault(true)
                val msg = runCatching { JSONObject(text).optString("error", "Upstream service unavailable") }
                    .getOrDefault("Upstream service unavailable")
                throw ApiException(msg, status, retryable)
            }
            // 401 ignores the body and always uses a fixed message.
            if (status == 401) {
                throw ApiException("Authentication failed (invalid API key).", status)
            }
            if (status == 404) {
                val msg = runCatching { JSONObject(text).optString("error", "Not found") }.getOrDefault("Not found")
                throw ApiException(msg, status)
            }
            // Any other non-2xx status lands here; for example, a 500 with a non-JSON body gives
            // "API error 500".
            if (status !in 200..299) {
                val msg = runCatching { JSONObject(text).optString("error", "API error $status") }
                    .getOrDefault("API error $status")
                throw ApiException(msg, status)
            }
            // A blank success body, such as a 204, becomes an empty object, so callers see only
            // defaults. A non-JSON success body throws a JSONException, not an ApiException.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            // Runs on every path, including the ApiException throws above.
            conn.disconnect()
        }
    }
}
