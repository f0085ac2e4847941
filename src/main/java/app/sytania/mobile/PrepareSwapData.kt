package app.sytania.mobile

/** A swap transaction prepared by the backend (base64), for the wallet to sign and send. */
data class PrepareSwapData(
    val transaction: String,
    val recentBlockhash: String,
    val inputAmount: Double,
    val expectedOutput: Double?,
    val inputMint: String,
    val outputMint: String,
)
