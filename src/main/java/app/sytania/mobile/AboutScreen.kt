/*
 * Builds the app's scrollable About screen in Compose, with a fixed top bar above four bordered
 * cards: an intro, a feature summary, a three-step walkthrough and two legal links, followed by a
 * centred version label. AboutScreen reads the Android context once and hands it to each
 * AboutLinkRow, which starts a view intent for its URL when tapped. SectionRow gives every
 * title-and-detail pair the same typography and trailing gap. The screen keeps no state of its own
 * apart from the remembered scroll position, and leaving the screen is left to the onBack
 * callback.
 */
package app.sytania.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** About screen: app overview, legal links and version. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // Read here during composition because the clickable lambda in AboutLinkRow runs outside
    // composition and cannot read LocalContext itself, so the context travels in as a parameter.
    val ctx = LocalContext.current
    // The top bar sits in this outer column outside the scroll container, so it stays in place
    // while the cards below scroll.
    Column(Modifier.fillMaxSize()) {
        SecondaryTopBar("About", onBack)
        // verticalScroll comes before padding, so the 16dp padding lies inside the scrolled
        // content and scrolls with it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The border is given the same 16dp rounded shape as the card, so the outline follows
            // the card's corners.
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, hairlineBorder, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceCream),
            ) {
                // The trailing 8dp Spacer of each SectionRow adds to this 12dp spacing, so rows
                // end up 20dp apart and the card gets extra space at the bottom.
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("WHY THESIS DESK", fontFamily = Mono, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = terracotta)
                    Text("Built for the working dissertation",
                        fontFamily = Serif, fontWeight = FontWeight.Bold, fontSize = 20.sp, color = inkNavy)
                    Text(
                        "A dissertation is long-running, high-stakes and document-heavy. Thesis Desk keeps every " +
                            "chapter, citation and clinical table in one calm place — with an AI co-pilot grounded in " +
                            "your own corpus. It's a private coach, not a cheat-tool: every suggestion is a starting " +
                            "point you refine and defend.",
                        color = inkSoft, style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, hairlineBorder, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceCream),
            ) {
                // With the 8dp trailing Spacer in each SectionRow, consecutive rows here are 22dp
                // apart.
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    SectionRow("Write", "A focused data-handling surface — formulas, references, tables and LaTeX, built for dissertation work.")
                    SectionRow("Corpus", "Every journal you upload becomes numbered chunks the assistant cites back to.")
                    SectionRow("History", "Every assistant turn in this thesis and in related theses, in one place.")
                    SectionRow("Assistant", "Phased drafting, grammar and hallucination checks, and table/statistical review.")
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, hairlineBorder, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceCream),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("HOW IT WORKS", fontFamily = Mono, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = terracotta)
                    SectionRow("Upload", "Add the journals and sources your thesis draws on.")
                    SectionRow("Draft", "Write chapters with the assistant at your side.")
                    SectionRow("Review", "Check grammar, citations and tables before you submit.")
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, hairlineBorder, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceCream),
            ) {
                // Only vertical padding is set here, so the divider spans the full card width,
                // while each link row adds its own 16dp horizontal inset.
                Column(Modifier.padding(vertical = 4.dp)) {
                    AboutLinkRow("Privacy policy", "https://app.example/privacy.html", ctx)
                    HorizontalDivider(thickness = 1.dp, color = dividerCream)
                    AboutLinkRow("User agreement", "https://app.example/eula.html", ctx)
                }
            }
            // The version label is a fixed string, and its 24dp bottom padding keeps it clear of
            // the end of the scroll area.
            Text(
                "Thesis Desk v1.0.0", Modifier.fillMaxWidth().padding(bottom = 24.dp),
                color = inkFaint, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Renders one tappable row that opens its URL in whichever app handles ACTION_VIEW for that
 * address.
 */
@Composable
private fun AboutLinkRow(label: String, url: String, context: Context) {
    // clickable comes before padding, so the whole padded row is the tap target and not just the
    // text.
    Row(
        Modifier.fillMaxWidth()
            .clickable { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { Text(label, color = inkSoft, style = MaterialTheme.typography.bodyMedium) }
}

/**
 * Shows a bold title over a smaller detail line, and closes with a fixed 8dp gap that stacks with
 * any spacing the parent column applies.
 */
@Composable
private fun SectionRow(title: String, detail: String) {
    Column {
        Text(title, color = inkNavy, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        Text(detail, color = inkSoft, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
    }
}
