package app.sytania.mobile

/** Backend health: its status text and whether its upstream data source answers. */
data class Health(val status: String, val upstreamOk: Boolean)
