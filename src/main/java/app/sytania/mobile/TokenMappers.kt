package app.sytania.mobile

// Conversions between the feed item, the Thesis Card detail and a saved card.

/** Normalize a feed list row into the Thesis Card detail model. */
fun FeedItem.toDetail(): TokenDetail = TokenDetail(
    mintAddress = mintAddress,
    symbol = symbol,
    name = name,
    thesis = thesis,
    whyNow = whyNow,
    postBacked = postBacked,
    priceUsd = priceUsd,
    change24h = change24h,
    marketCap = marketCap,
    liquidityUsd = liquidityUsd,
    volume24h = volume24h,
    ageHours = ageHours,
    venue = venue,
    txns24h = txns24h,
    sourceUrls = sourceUrls,
    profileUrl = profileUrl,
    decimals = null,
    imageUrl = null,
    priceNative = null,
    quoteReady = false,
)

/** Build a feed row from a Thesis Card detail. */
fun TokenDetail.toFeedItem(): FeedItem = FeedItem(
    mintAddress = mintAddress,
    symbol = symbol,
    name = name,
    thesis = thesis,
    whyNow = whyNow,
    postBacked = postBacked,
    priceUsd = priceUsd,
    change24h = change24h,
    marketCap = marketCap,
    liquidityUsd = liquidityUsd,
    volume24h = volume24h,
    ageHours = ageHours,
    venue = venue,
    txns24h = txns24h,
    sourceUrls = sourceUrls,
    profileUrl = profileUrl,
)

/** Project a saved card to a feed row (no txns24h is carried over). */
fun SavedThesis.toFeedItem(): FeedItem = FeedItem(
    mintAddress = mintAddress,
    symbol = symbol,
    name = name,
    thesis = thesis,
    whyNow = whyNow,
    postBacked = postBacked,
    priceUsd = priceUsd,
    change24h = change24h,
    marketCap = marketCap,
    liquidityUsd = liquidityUsd,
    volume24h = volume24h,
    ageHours = ageHours,
    venue = venue,
    txns24h = null,
    sourceUrls = sourceUrls,
    profileUrl = profileUrl,
)

/** Rebuild the Thesis Card detail model from a saved card. */
fun SavedThesis.toDetail(): TokenDetail = TokenDetail(
    mintAddress = mintAddress,
    symbol = symbol,
    name = name,
    thesis = thesis,
    whyNow = whyNow,
    postBacked = postBacked,
    priceUsd = priceUsd,
    change24h = change24h,
    marketCap = marketCap,
    liquidityUsd = liquidityUsd,
    volume24h = volume24h,
    ageHours = ageHours,
    venue = venue,
    txns24h = null,
    sourceUrls = sourceUrls,
    profileUrl = profileUrl,
    decimals = null,
    imageUrl = imageUrl,
    priceNative = null,
    quoteReady = false,
)

/** Snapshot a detail into the saved-card shape. */
fun TokenDetail.toSavedThesis(savedAt: Long = System.currentTimeMillis()): SavedThesis =
    SavedThesesStore.fromDetail(this, savedAt)
