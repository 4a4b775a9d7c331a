/*
 * Draws the face of one sticker button in a row. If the sticker has an asset that decodes, it
 * shows a 40 dp bitmap. Otherwise it shows the sticker's text at 22 sp.
 */
package com.ixvanor.app

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 彩色贴纸按钮内容渲染器。
 * 有对应 asset 的彩色贴纸从 assets 加载位图渲染；
 * 没有 asset 或位图加载失败时使用 Text 渲染。
 */
@Composable
internal fun RowScope.StickerButtonContent(
    sticker: String,
    context: Context
) {
    val coloredAsset = EMOJI_STICKER_ASSETS[sticker]
    val bitmap = if (coloredAsset != null) {
        // Because remember is keyed on sticker, each sticker is decoded only once and reused across
        // recompositions. A null result from a failed decode is remembered too.
        remember(sticker) {
            // runCatching turns a missing asset or a read error into null. decodeStream returns
            // null for data it cannot decode. Either null falls back to Text.
            runCatching {
                context.assets.open(coloredAsset).use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
            }.getOrNull()
        }
    } else {
        null
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.size(40.dp)
        )
    } else {
        Text(text = sticker, fontSize = 22.sp)
    }
}
