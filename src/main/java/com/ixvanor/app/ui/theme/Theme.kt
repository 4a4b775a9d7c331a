/*
 * The app's Material theme: Material 3 light colours with the brand orange as primary.
 */
package com.ixvanor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The brand orange: the theme's primary colour and the accent the screens use. */
val BrandOrange = Color(0xFFF67C40)

@Composable
fun StopMotionAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = BrandOrange), content = content)
}
