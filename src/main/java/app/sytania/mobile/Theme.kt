/*
 * Defines the app's color palette and two font families as top-level constants that screens read
 * directly. ThesisCard uses positive and Negative for the sign of the 24h change and Mono for
 * prices.
 */
package app.sytania.mobile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// The app's palette: navy ink on cream, amber accents.
val inkNavy = Color(0xFF1B2A4A)
val inkSoft = Color(0xFF4A5568)
val inkFaint = Color(0xFF7D8494)
val CreamBg = Color(0xFFFAF6EE)
val surfaceCream = Color(0xFFFFFCF5)
val surfaceAlt = Color(0xFFF1EADB)
val hairlineBorder = Color(0xFFE4DCCB)
val dividerCream = Color(0xFFEDE5D4)
val selectedNavPill = Color(0xFFF3E3BF)
val amber = Color(0xFFE0A13A)
val amberTint = Color(0xFFF8E7C4)
val terracotta = Color(0xFFC4622D)
val positive = Color(0xFF2E7D4F)
val Negative = Color(0xFFC0392B)
val dangerRed = Color(0xFFB3261E)
val errorText = Color(0xFF9F1D16)

val Mono = FontFamily.Monospace
val Serif = FontFamily.Serif
