/*
 * Draws one lazy-grid cell as a tappable white card with an icon badge and title for the item at a
 * given index. The class holds the item list and a click callback. invoke looks up the item,
 * treats it as a DashboardModule, and on tap passes that module's endpoint string to
 * onModuleClick.
 */
package com.pellatec.schoolapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Grid cell content: one clickable card per dashboard module. */
class ItemsContent(
  private val items: List<Any?>,
  private val onModuleClick: (String) -> Unit
) {

  /**
   * Called with the grid cell's scope and an index, which must lie within items or the lookup
   * throws.
   */
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    with(scope) {
      // The list is typed Any?, so a null or non-DashboardModule entry fails here with a
      // ClassCastException.
      val module = items[index] as DashboardModule
      // The fixed 110.dp height keeps every card the same size whatever the title length.
      Card(
        modifier = Modifier
          .fillMaxWidth()
          .height(110.dp)
          .clickable(onClick = { onModuleClick(module.endpoint) }),
        shape = RoundedCornerShape(16.dp),
        colors =
          CardDefaults.cardColors(containerColor = Color.White),
        elevation =
          CardDefaults.cardElevation(defaultElevation = 3.dp)
      ) {
        Column(
          modifier = Modifier.fillMaxSize().padding(12.dp),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally
        ) {
          // A 40.dp rounded badge filled with the module colour at 15% opacity sits behind the
          // icon, which is tinted in the full colour.
          Box(
            modifier = Modifier
              .size(40.dp)
              .clip(RoundedCornerShape(10.dp))
              .background(
                module.color.copy(alpha = 0.15f)
              ),
            contentAlignment = Alignment.Center
          ) {
            // The title doubles as the content description, so accessibility services announce the
            // module name.
            Icon(
              imageVector = module.icon,
              contentDescription = module.title,
              modifier = Modifier.size(24.dp),
              tint = module.color
            )
          }
          Spacer(Modifier.height(8.dp))
          // maxLines = 1 keeps long titles to one line, so the text cannot grow past the fixed
          // card height.
          Text(
            text = module.title,
            color = Color(0xFF172B4D),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1
          )
        }
      }
    }
  }
}
