/*
 * Wraps content in a light Material 3 colour scheme whose primary colour is the value the top bar
 * paints; every other colour stays at the library default.
 */
package com.pellatec.schoolapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun SchoolManagementTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Color(0xFF0072FF)),
        content = content
    )
}
