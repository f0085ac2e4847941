/*
 * Root navigation for the app: one composable picks which screen fills the window, and the others
 * draw the tabbed shell and its title bar. SytaNiaApp owns the state: the wallet state, the
 * saved-theses store, the selected tab, the open token and the About flag. It passes each value
 * down with a callback that writes back into that state. MainShell lays out a Scaffold with a
 * title bar and a bottom navigation bar. It shows the selected tab's root screen inside a saveable
 * state holder keyed by the tab's name.
 */
package app.sytania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Only one of About, a token detail or the tabbed shell is shown at a time.
// "About" is not a tab: it is presented as a full-screen view opened from Me.
@Composable
fun SytaNiaApp(walletController: WalletController) {
    val context = LocalContext.current
    // Built once with the application context, so the store never keeps a reference to the current
    // activity.
    val savedStore = remember { SavedThesesStore(context.applicationContext) }
    // load() runs only on the first composition. After that, the value changes only when a child
    // passes a new state to onWalletChanged, so a change made through walletController alone does
    // not redraw anything.
    var walletState by remember { mutableStateOf(walletController.load()) }
    // Only the tab uses rememberSaveable, so it survives a configuration change or process
    // recreation. The open detail and the About flag use plain remember and reset to their
    // defaults.
    var currentTab by rememberSaveable { mutableStateOf(MainTab.Home) }
    var openDetail by remember { mutableStateOf<TokenDetail?>(null) }
    var showAbout by remember { mutableStateOf(false) }

    // Copied into a local val so the null check in the when can smart-cast it; a delegated var
    // cannot be smart-cast.
    val detail = openDetail
    // The branches are checked in order, so About takes priority over an open token detail.
    when {
        showAbout -> AboutScreen(onBack = { showAbout = false })
        detail != null -> TokenDetailScreen(
            detail = detail,
            wallet = walletState,
            walletController = walletController,
            onWalletChanged = { walletState = it },
            store = savedStore,
            onBack = { openDetail = null },
        )
        else -> MainShell(
            tab = currentTab,
            onSelectTab = { currentTab = it },
            wallet = walletState,
            walletController = walletController,
            onWalletChanged = { walletState = it },
            savedStore = savedStore,
            onOpenToken = { openDetail = it },
            onOpenAbout = { showAbout = true },
        )
    }
}

@Composable
fun MainShell(
    tab: MainTab,
    onSelectTab: (MainTab) -> Unit,
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
    savedStore: SavedThesesStore,
    onOpenToken: (TokenDetail) -> Unit,
    onOpenAbout: () -> Unit,
) {
    // Per-tab instance: each root keeps its own state when you switch tabs.
    val holder = rememberSaveableStateHolder()

    // Home shows a fixed title; every other tab shows its own label.
    Scaffold(
        topBar = { RootTopBar(title = if (tab == MainTab.Home) "Thesis Desk" else tab.label) },
        bottomBar = {
            NavigationBar(
                modifier = Modifier.border(1.dp, hairlineBorder),
                containerColor = surfaceCream,
            ) {
                // One item is drawn per enum entry, in declaration order. A new entry also needs a
                // branch in the when below, because that when is exhaustive over MainTab.
                MainTab.entries.forEach { entry ->
                    val selected = tab == entry
                    NavigationBarItem(
                        selected = selected,
                        onClick = { onSelectTab(entry) },
                        icon = {
                            Icon(
                                entry.icon,
                                contentDescription = entry.label,
                                tint = if (selected) inkNavy else inkFaint,
                            )
                        },
                        label = {
                            Text(
                                entry.label,
                                color = if (selected) inkNavy else inkFaint,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = inkNavy,
                            selectedTextColor = inkNavy,
                            indicatorColor = selectedNavPill,
                            unselectedIconColor = inkFaint,
                            unselectedTextColor = inkFaint,
                        ),
                    )
                }
            }
        },
        containerColor = CreamBg,
    ) { padding ->
        Column(Modifier.padding(padding)) {
        Box(Modifier.fillMaxSize()) {
        // Each tab's saved state is stored under its enum name. Switching back to a tab restores
        // its rememberSaveable values, but renaming an entry changes the key, so state saved under
        // the old name is not found.
        holder.SaveableStateProvider(key = tab.name) {
        when (tab) {
            MainTab.Home -> HomeScreen(savedStore, onOpenToken)
            MainTab.Search -> SearchScreen(savedStore, onOpenToken)
            MainTab.Desk -> DeskScreen(
                savedStore = savedStore,
                onOpenToken = onOpenToken,
            )
            // Me is the only tab that receives the wallet. Changes it reports travel up through
            // onWalletChanged to SytaNiaApp.
            MainTab.Me -> MeScreen(
                wallet = wallet,
                walletController = walletController,
                onWalletChanged = onWalletChanged,
                savedStore = savedStore,
                onOpenAbout = onOpenAbout,
            )
        }
        }
        }
        }
    }
}

@Composable
fun RootTopBar(title: String) {
    // The background and border come before statusBarsPadding, so the cream colour also fills the
    // area behind the status bar. Because height follows the inset, the bar is the inset plus 56dp
    // tall, with 16dp of horizontal padding around the title.
    Box(
        Modifier
            .fillMaxWidth()
            .background(surfaceCream)
            .border(1.dp, hairlineBorder)
            .statusBarsPadding()
            .height(56.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Long titles stay on one line and end in an ellipsis.
        Text(title, color = inkNavy, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
