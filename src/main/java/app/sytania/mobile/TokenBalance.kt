package app.sytania.mobile

/** A token held by a wallet: raw balance and the amount in whole tokens (uiAmount). */
data class TokenBalance(
    val mintAddress: String,
    val balance: Double,
    val decimals: Int,
    val uiAmount: Double,
)
