/*
 * Supplies composable lambdas for the token detail screen. Two have a LazyItemScope receiver for
 * lazy-list item slots: a loading line and an 8 dp bottom gap. One is a row-scoped label with an
 * external-link icon. Each is created once and returned by its getter, so the same instance is
 * reused on every call.
 */
package app.sytania.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Non-capturing composable lambdas used by the token detail screen.
object TokenDetailScreenContent {
  /**
   * Delegates to InlineLoadingState; the message ends in a Unicode ellipsis character rather than
   * three dots.
   */
  private val refreshingItem: @Composable LazyItemScope.() -> Unit = {
    InlineLoadingState("Refreshing market data\u2026")
  }

  private val bottomGapItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
  }

  /**
   * The icon is decorative (null description) and the Text names the action.
   */
  private val viewOnSolscanLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(14.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "View on Solscan")
  }

  fun getRefreshingItem(): @Composable LazyItemScope.() -> Unit {
    return refreshingItem
  }

  fun getViewOnSolscanLabel(): @Composable RowScope.() -> Unit {
    return viewOnSolscanLabel
  }

  fun getBottomGapItem(): @Composable LazyItemScope.() -> Unit {
    return bottomGapItem
  }
}
