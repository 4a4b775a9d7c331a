/*
 * Holds fixed composable content blocks as fields of a single object, so each caller reuses one
 * lambda instance rather than building a new one on every use. The three RowScope blocks pass text
 * to Text, and one of them also passes Color.Gray. The other blocks call either Icon with
 * the ic_sk_back drawable, a content description and Color.White as tint, or Text with text.
 */
package com.ixvanor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

internal object LegalPagesSlots {
    internal val `lambda$-712418250`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u4e0b\u8f7d\u66f4\u65b0",
        )
    }

    internal val `lambda$1271255111`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u540c\u610f",
        )
    }

    internal val `lambda$-1422641079`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u4e0d\u540c\u610f",
            color = Color.Gray,
        )
    }

    /**
     * The fields here and the two later icon fields hold identical bodies as separate instances,
     * so editing one leaves the others unchanged.
     */
    internal val `lambda$819072730`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_sk_back),
            contentDescription = "\u8fd4\u56de",
            tint = Color.White,
        )
    }

    internal val `lambda$413771982`: @Composable () -> Unit = {
        Text(
            text = "\u7528\u6237\u534f\u8bae\u4e0e\u9690\u79c1\u6982\u8981",
        )
    }

    internal val `lambda$1844494706`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_sk_back),
            contentDescription = "\u8fd4\u56de",
            tint = Color.White,
        )
    }

    internal val `lambda$1053894580`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_sk_back),
            contentDescription = "\u8fd4\u56de",
            tint = Color.White,
        )
    }
}
