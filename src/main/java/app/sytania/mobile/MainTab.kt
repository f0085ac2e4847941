/*
 * Lists the bottom bar's tabs, each with a label and a Material icon; tests switch tabs by
 * clicking these labels, such as "Desk" and "Me".
 */
package app.sytania.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom bar's tabs, in bar order. */
enum class MainTab(val label: String, val icon: ImageVector) {
    Home("Home", Icons.Filled.Home),
    Search("Search", Icons.Filled.Search),
    Desk("Desk", Icons.Filled.Star),
    Me("Me", Icons.Filled.Person),
}
