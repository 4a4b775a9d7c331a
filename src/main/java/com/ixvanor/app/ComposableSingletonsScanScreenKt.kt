/*
 * Keeps two fixed composable blocks as single shared instances: a RowScope block that passes text
 * to z.b, and an icon block that calls m.a with the ic_sk_back drawable and a tint from i.b.g().
 */
package com.ixvanor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.m
import androidx.compose.material3.z
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ScanScreenKt` {
    internal val `lambda$-1615916126`: @Composable RowScope.() -> Unit = {
        z.b(
            text = "\u5f00\u542f\u76f8\u673a\u6743\u9650",
        )
    }

    internal val `lambda$256925789`: @Composable () -> Unit = {
        m.a(
            painter = androidx.compose.ui.res.a.a(R.drawable.ic_sk_back),
            contentDescription = "\u8fd4\u56de",
            tint = androidx.compose.ui.graphics.i.b.g(),
        )
    }
}
