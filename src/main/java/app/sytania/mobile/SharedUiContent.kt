/*
 * Holds composable lambdas for shared UI pieces: a retry label with or without an icon, a
 * back-arrow icon and a small badge. Each is built once as a private val and handed out by a
 * getter. Because the object is a singleton, every getter call returns the same lambda instance,
 * so callers pass an unchanged reference across recompositions.
 */
package app.sytania.mobile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, non-capturing composable lambdas used by the common UI pieces.
object SharedUiContent {
  // "POST-BACKED" badge content.
  private val postBackedBadge: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null because the Text that follows already says what the badge
        // means, so the icon is only decoration.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = inkNavy
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "POST-BACKED",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
    }
  }

  /**
   * The RowScope receiver means this can only be invoked inside a row-scoped slot, such as a
   * Material3 Button's content. The icon is decorative and the Text supplies the label.
   */
  private val retryWithIcon: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Retry")
  }

  /**
   * Text-only retry variant, tinted errorText so it matches error styling.
   */
  private val retryText: @Composable RowScope.() -> Unit = {
    Text(text = "Retry", color = errorText)
  }

  /**
   * Here the icon is the only content, so it carries the "Back" description for accessibility.
   */
  private val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = inkNavy)
  }

  /**
   * Returns the cached instance rather than a new lambda, so repeated calls compare equal by
   * reference.
   */
  fun getRetryWithIcon(): @Composable RowScope.() -> Unit {
    return retryWithIcon
  }

  fun getRetryText(): @Composable RowScope.() -> Unit {
    return retryText
  }

  fun getBackIcon(): @Composable () -> Unit {
    return backIcon
  }

  fun getPostBackedBadge(): @Composable () -> Unit {
    return postBackedBadge
  }
}
