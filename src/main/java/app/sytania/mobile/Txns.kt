package app.sytania.mobile

/** 24h buy/sell transaction counts. */
data class Txns(val buys: Int, val sells: Int)
