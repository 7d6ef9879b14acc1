/*
 * Groups a title, icon, endpoint string and color into one immutable value with field-based
 * equality.
 */
package com.pellatec.schoolapp

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class DashboardModule(val title: String, val icon: ImageVector, val endpoint: String, val color: Color)
