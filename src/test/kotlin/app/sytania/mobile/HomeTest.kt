package app.sytania.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0) val server = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeListsTheFeedAndTabsSwitch() {
        compose.onNodeWithText("Thesis Desk").assertExists()
        compose.waitForText("Creator-owned AI art tools with a live paying user base.")
        compose.onNodeWithText("FERN").assertExists()
        compose.onNodeWithText("Search").performClick()
        compose.waitForText("Find tokens or theses")
    }
}
