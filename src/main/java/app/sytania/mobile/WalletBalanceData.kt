package app.sytania.mobile

/** Wallet balance snapshot: SOL amount, its USD value and token balances. */
data class WalletBalanceData(
    val sol: Double,
    val solUsd: Double?,
    val tokens: List<TokenBalance>,
)
