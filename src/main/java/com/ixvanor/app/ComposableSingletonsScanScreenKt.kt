/*
 * Keeps two fixed composable blocks as single shared instances: a RowScope block that passes text
 * to Text, and an icon block that calls Icon with the ic_sk_back drawable and Color.White as tint.
 */
package com.ixvanor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

internal object ScanScreenSlots {
    internal val `lambda$-1615916126`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u5f00\u542f\u76f8\u673a\u6743\u9650",
        )
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_sk_back),
            contentDescription = "\u8fd4\u56de",
            tint = Color.White,
        )
    }
}
