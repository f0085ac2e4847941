/*
 * Checks each branch of the formatting helpers and which source xPostUrl chooses.
 */
package app.sytania.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormatTest {
    /**
     * Only the source URLs vary between items; every number is null.
     */
    private fun item(vararg urls: String) =
        FeedItem("m", "S", "N", "", "", true, null, null, null, null, null, null, null, null, urls.toList(), "")

    @Test
    fun formattersPickTheirBranchByMagnitude() {
        // 0.00087 is below 0.01 and above zero, so it gets eight decimals; 0.0 falls through to
        // "$0.00".
        assertEquals(listOf("—", "$1,234.50", "$0.0421", "$0.00087000", "$0.00"), listOf(null, 1234.5, 0.0421, 0.00087, 0.0).map(::formatPrice))
        assertEquals(listOf("—", "+18.40%", "-4.20%"), listOf(null, 18.4, -4.2).map(::formatChange24h))
        assertEquals(listOf("—", "$1.25B", "$3.40M", "$12.5K", "$950.00"), listOf(null, 1.25e9, 3.4e6, 12_500.0, 950.0).map(::formatCurrency))
        // Hours are truncated, not rounded: 20.9 gives 20h, and 96.5 / 24 = 4.02 gives 4d.
        assertEquals(listOf("—", "30m", "20h", "4d"), listOf(null, 0.5, 20.9, 96.5).map(::formatAgeHours))
        assertEquals(listOf("short", "6anb…8Zhi"), listOf("short", "6anbDQNCcVh2f6okexjaX1VGj6tEnizJ1kV5UTBS8Zhi").map(::shortAddress))
    }

    @Test
    fun xPostUrlTakesTheFirstPostOnX() {
        // The first URL has no /status/ path, so the second is chosen over the later x.com post.
        assertEquals("https://twitter.com/a/status/42", xPostUrl(item("https://x.com/a", "https://twitter.com/a/status/42", "https://x.com/b/status/7")))
        assertNull(xPostUrl(item("https://www.example.com/a/status/1")))
    }
}
