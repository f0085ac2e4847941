package app.sytania.mobile.stubs

import app.sytania.mobile.base58
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/*
 * STAND-IN for the app's backend (feed, search, token data, swap quotes and preparation, wallet
 * balances), which can't be had here. It serves every endpoint ApiClient calls on 127.0.0.1 from its
 * own data file, stubs/backend/data.json, computing each answer from the request, and answers
 * errors as the real one does: 401 for a wrong x-api-key, 404 with "error", 502 with "retryable"
 * while its upstream is down. Every wallet holds the data file's balance; nothing settles here.
 * Run alone: see README.md.
 */
class Backend(
    port: Int = 0,
    private val apiKey: String = "YOUR_API_KEY",
    dataFile: File = File("stubs/backend/data.json"),
) {
    private val data = JSONObject(dataFile.readText())
    private val tokens = data.getJSONArray("tokens").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private val solPrice = data.getDouble("solPriceUsd")
    private val image = File(dataFile.parentFile, "token.png").readBytes()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** False while the upstream data source is down: data endpoints answer 502. */
    @Volatile var upstreamOk = true

    /** Runs with each request's path and query before its reply is sent; a test can hold a reply here. */
    @Volatile var beforeReply: (String, Map<String, String>) -> Unit = { _, _ -> }

    val url: String get() = "http://127.0.0.1:${server.address.port}/api"

    init {
        server.createContext("/api/") { handle(it) }
        // Each request gets its own thread, so a held reply delays no other.
        server.executor = Executors.newCachedThreadPool()
    }

    fun start(): Backend = apply { server.start() }

    fun stop() = server.stop(0)

    private class HttpError(val status: Int, message: String) : Exception(message)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api")
        if (path.startsWith("/images/")) return send(ex, 200, image, "image/png")
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (status, body) = try {
            when {
                ex.requestHeaders.getFirst("x-api-key") != apiKey -> 401 to error("Invalid API key")
                path == "/health" -> 200 to JSONObject().put("status", if (upstreamOk) "ok" else "degraded").put("upstreamOk", upstreamOk)
                !upstreamOk -> 502 to error("Upstream data source unavailable").put("retryable", true)
                path == "/feed" -> 200 to feed(q)
                path == "/search" -> 200 to search(q)
                path.startsWith("/tokens/") -> 200 to JSONObject().put("data", detail(token(path.removePrefix("/tokens/"))))
                path == "/swap/quote" -> 200 to quote(token(q["tokenMint"]), q["type"] ?: "buy", q["amount"]?.toDoubleOrNull())
                path == "/swap/prepare-buy" -> 200 to prepare("buy", JSONObject(ex.requestBody.reader().readText()))
                path == "/swap/prepare-sell" -> 200 to prepare("sell", JSONObject(ex.requestBody.reader().readText()))
                path == "/wallet/balance" -> 200 to JSONObject().put("data", balance(required(q["walletAddress"], "walletAddress"), q["tokenMint"]))
                else -> throw HttpError(404, "Not found")
            }
        } catch (e: HttpError) {
            e.status to error(e.message!!)
        } catch (e: Exception) {
            400 to error(e.message ?: "Bad request")
        }
        beforeReply(path, q)
        send(ex, status, body.toString().toByteArray(), "application/json")
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun required(value: String?, name: String) = value?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "$name is required")

    private fun token(mint: String?) = tokens.firstOrNull { it.getString("mintAddress") == mint } ?: throw HttpError(404, "Token not found")

    private fun feed(q: Map<String, String>): JSONObject {
        val limit = q["limit"]?.toIntOrNull() ?: 20
        val offset = q["offset"]?.toIntOrNull() ?: 0
        return JSONObject().put("items", JSONArray(tokens.drop(offset).take(limit)))
            .put("updatedAt", Instant.now().toString()).put("upstreamOk", true).put("limit", limit).put("offset", offset)
    }

    private fun search(q: Map<String, String>): JSONObject {
        val query = required(q["q"], "q")
        val needle = query.trim()
        val postBackedOnly = q["postBackedOnly"] == "true"
        val found = tokens.filter { t ->
            (!postBackedOnly || t.optBoolean("postBacked")) &&
                listOf("symbol", "name", "thesis").any { t.optString(it).contains(needle, ignoreCase = true) }
        }.take(q["limit"]?.toIntOrNull() ?: 20)
        return JSONObject().put("items", JSONArray(found)).put("count", found.size).put("empty", found.isEmpty())
            .put("query", query).put("upstreamOk", true)
    }

    private fun detail(token: JSONObject): JSONObject {
        val price = token.optDouble("priceUsd")
        return JSONObject(token.toString())
            .put("imageUrl", "$url/images/${token.getString("mintAddress")}.png")
            .put("priceNative", if (price.isNaN()) JSONObject.NULL else "%.9f".format(Locale.US, price / solPrice))
            .put("quoteReady", !price.isNaN() && token.optDouble("liquidityUsd") > 0)
    }

    /** Quotes at the pool prices, less the price impact of the trade's share of the pool's liquidity. */
    private fun quote(token: JSONObject, type: String, amount: Double?): JSONObject {
        if (amount == null || amount.isNaN() || amount <= 0) throw HttpError(400, "amount must be greater than zero")
        val price = token.optDouble("priceUsd")
        val liquidity = token.optDouble("liquidityUsd")
        if (price.isNaN() || liquidity.isNaN() || liquidity <= 0) return unavailable("No route found for this token")
        val buy = type == "buy"
        val inputUsd = amount * if (buy) solPrice else price
        val impactPct = inputUsd / liquidity * 100
        if (impactPct > 50) return unavailable("No route: the amount is larger than the pool can take")
        val output = inputUsd * (1 - impactPct / 100) / if (buy) price else solPrice
        val mint = token.getString("mintAddress")
        return JSONObject().put("success", true).put(
            "data",
            JSONObject().put("type", type).put("inputAmount", amount).put("outputAmount", output)
                .put("inputMint", if (buy) SOL_MINT else mint).put("outputMint", if (buy) mint else SOL_MINT)
                .put("priceImpactPct", "%.4f".format(Locale.US, impactPct))
                .put("routePlan", JSONArray().put(JSONObject().put("venue", token.optString("venue")).put("percent", 100))),
        )
    }

    private fun unavailable(message: String) = JSONObject().put("success", false).put("error", message)

    /** A swap transaction for the wallet to sign, built from the request once the wallet can pay. */
    private fun prepare(type: String, body: JSONObject): JSONObject {
        val wallet = required(body.optString("walletAddress"), "walletAddress")
        val token = token(body.optString("tokenMint"))
        val amount = body.optDouble("amount")
        val quoted = quote(token, type, amount)
        val q = quoted.optJSONObject("data") ?: return quoted
        val held = balance(wallet, token.getString("mintAddress")).let {
            if (type == "buy") it.getDouble("sol") else it.getJSONArray("tokens").optJSONObject(0)?.optDouble("uiAmount") ?: 0.0
        }
        if (amount > held) return unavailable("Insufficient ${if (type == "buy") "SOL" else token.getString("symbol")} balance")
        val blockhash = base58(ByteArray(32).also { SecureRandom().nextBytes(it) })
        val message = "swap:$type;wallet:$wallet;mint:${token.getString("mintAddress")};amount:$amount;blockhash:$blockhash"
        return JSONObject().put("success", true).put(
            "data",
            JSONObject().put("transaction", Base64.getEncoder().encodeToString(message.toByteArray()))
                .put("recentBlockhash", blockhash).put("inputAmount", amount).put("expectedOutput", q.getDouble("outputAmount"))
                .put("inputMint", q.getString("inputMint")).put("outputMint", q.getString("outputMint")),
        )
    }

    private fun balance(wallet: String, tokenMint: String?): JSONObject {
        val held = data.getJSONObject("walletBalance")
        val amounts = held.getJSONObject("tokens")
        val list = JSONArray()
        tokens.filter { amounts.has(it.getString("mintAddress")) && (tokenMint.isNullOrBlank() || it.getString("mintAddress") == tokenMint) }
            .forEach {
                val ui = amounts.getDouble(it.getString("mintAddress"))
                val decimals = it.optInt("decimals", 0)
                list.put(JSONObject().put("mintAddress", it.getString("mintAddress")).put("decimals", decimals)
                    .put("uiAmount", ui).put("balance", ui * Math.pow(10.0, decimals.toDouble())))
            }
        return JSONObject().put("walletAddress", wallet).put("sol", held.getDouble("sol")).put("solUsd", solPrice).put("tokens", list)
    }

    companion object {
        const val SOL_MINT = "So11111111111111111111111111111111111111112"
    }
}

/** Serves the backend replacement: `[port] [--upstream-down]`. */
fun main(args: Array<String>) {
    val backend = Backend(args.firstOrNull { it.all(Char::isDigit) }?.toInt() ?: 8787).start()
    backend.upstreamOk = "--upstream-down" !in args
    println("Backend replacement serving on ${backend.url}")
    Thread.currentThread().join()
}
