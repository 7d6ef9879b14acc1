/*
 * Builds the admin home screen: a greeting row with a logout button, an optional server message,
 * and a two-column grid of module cards. The module list is rebuilt on each composition from a
 * fixed table, and the fee-dues card is kept only when the caller allows it. The grid draws one
 * card per list entry in table order, keyed by the module's endpoint file. onOpenPortal is handed
 * to the card content, so the screen holds no state of its own.
 */
package com.pellatec.schoolapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AdminDashboardScreen(
    userName: String,
    apiMessage: String,
    showManageFeeDues: Boolean,
    onOpenPortal: (String) -> Unit,
    onLogout: () -> Unit
) {
    // listOfNotNull drops the first entry when showManageFeeDues is false, because takeIf then
    // yields null. The grid then has 12 cards in 6 rows instead of 13 cards in 7, and every later
    // card moves up one place.
    val modules = listOfNotNull(
        DashboardModule("Manage Fee Dues", Icons.Filled.Warning, "fee_duess.php", Color(0xFFD32F2F))
            .takeIf { showManageFeeDues },
        DashboardModule("Admission Fee", Icons.Filled.AddCircle, "fee1.php", Color(0xFF7B1FA2)),
        DashboardModule("Fee Collection", Icons.Filled.ShoppingCart, "fee.php", Color(0xFF388E3C)),
        DashboardModule("Bus Fee", Icons.Filled.Place, "bus_fee.php", Color(0xFFF57C00)),
        DashboardModule("Class-wise Data", Icons.AutoMirrored.Filled.List, "class_wise_data.php", Color(0xFF1976D2)),
        DashboardModule("Fee Structure", Icons.Filled.Info, "fee_structure_display.php", Color(0xFF00796B)),
        DashboardModule("Marks Entry", Icons.Filled.Edit, "marks_entry.php", Color(0xFFC2185B)),
        DashboardModule("Attendance Entry", Icons.Filled.CheckCircle, "attendence_entry.php", Color(0xFF512DA8)),
        DashboardModule("Monthly Bus Dues", Icons.Filled.DateRange, "bus_dues_monthly.php", Color(0xFFE64A19)),
        DashboardModule("Roll Number Edit", Icons.Filled.Create, "roll_number_edit.php", Color(0xFF455A64)),
        DashboardModule("Student Fees", Icons.Filled.AccountBox, "student_fee_portal.php", Color(0xFF0288D1)),
        DashboardModule("Student Bus Fees", Icons.Filled.LocationOn, "student_bus_fee_portal.php", Color(0xFFAFB42B)),
        DashboardModule("Notice Board", Icons.Filled.Notifications, "notice_board.php", Color(0xFF5D4037))
    )
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both texts are white and this row sets no background, so they rely on whatever the
            // caller draws behind the screen.
            Text("Welcome, $userName", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onLogout) { Text("Log out", color = Color.White) }
        }
        // A blank message is skipped, so no empty line takes space above the grid.
        if (apiMessage.isNotBlank()) {
            Text(apiMessage, color = Color(0xFFFFF59D), modifier = Modifier.padding(horizontal = 16.dp))
        }
        // Each card's key is its module's endpoint, as read by the lambda passed to ItemsKeyAt.
        // LazyVerticalGrid throws on duplicate keys, so two modules must never share an endpoint
        // file.
        val keyAt = ItemsKeyAt({ (it as DashboardModule).endpoint }, modules)
        val content = ItemsContent(modules, onOpenPortal)
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Every item spans one column, so with GridCells.Fixed(2) card i sits in row i / 2 and
            // column i % 2. The !! throws if keyAt yields null for an index.
            items(
                count = modules.size,
                key = { index -> keyAt(index)!! },
                span = ItemsSpanAt({ _, _ -> GridItemSpan(1) }, modules),
                contentType = ItemsContentTypeAt(ItemsDefaultContentType, modules),
                itemContent = { index -> content(this, index) }
            )
        }
    }
}
