/*
 * Holds one quote: input and output amounts and mints, an optional price-impact string and an
 * optional JSON route plan.
 */
package app.sytania.mobile

import org.json.JSONArray

data class QuoteData(
    val type: String,
    val inputAmount: Double,
    val outputAmount: Double,
    val inputMint: String,
    val outputMint: String,
    val priceImpactPct: String?,
    val routePlan: JSONArray?,
)
