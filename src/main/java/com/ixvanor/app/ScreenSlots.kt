/*
 * Holds single shared instances of small composable lambdas (button labels, dialog titles, field
 * hints, progress messages and toolbar icons), so callers reuse one object across recompositions
 * instead of building a new lambda each time. Each property wraps its block with
 * composableLambdaInstance (the RowScope ones with rowScopedInstance), passing a fixed integer key
 * and false as the tracking flag. RowScope-typed properties fit slots that lay content out in a row. The
 * plain ones fit title, text, label or icon slots. The object keeps no mutable state, and its
 * properties are set up on first access to the object.
 */
package com.ixvanor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ixvanor.app.ui.theme.BrandOrange

// Shared composable lambdas used by the screens, each registered under a fixed key.
internal object ScreenSlots {
    /**
     * Row-scoped label reading 开始迁移 (start migration). Like every RowScope entry it goes through
     * rowScopedInstance, which hands the block on as the Compose compiler wrapped it and ignores the key.
     */
    internal val startMigrationLabel: @Composable RowScope.() -> Unit = rowScopedInstance(
        116126695,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "开始迁移",
            )
        }
    )

    /**
     * Empty block: a slot given this lambda receives a non-null composable that draws nothing.
     */
    internal val emptyContent: @Composable () -> Unit = composableLambdaInstance(
        1653012169,
        false
    ) @Composable { } as @Composable () -> Unit
    
    internal val collapseSidebarIcon: @Composable () -> Unit = composableLambdaInstance(
        -1693757980,
        false
    ) @Composable {
        // Back-arrow drawable with content description 收起侧边栏 (collapse sidebar). There is no size
        // modifier, so Icon's default size applies. The 0xFF leading byte makes the tint fully
        // opaque.
        Icon(
            painter = painterResource(id = R.drawable.ic_sk_back),
            contentDescription = "收起侧边栏",
            tint = Color(0xFFE8553E),
        )
    } as @Composable () -> Unit

    internal val createCancelLabel: @Composable RowScope.() -> Unit = rowScopedInstance(
        234568169,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "取消",
            )
        }
    )
    
    /**
     * Fixed literal text, not read from any state or setting, so changing what appears here means
     * editing this string.
     */
    internal val senderAddressHint: @Composable () -> Unit = composableLambdaInstance(
        244063631,
        false
    ) @Composable {
        Text(
            text = "http://192.168.1.13:37003",
        )
    } as @Composable () -> Unit
    
    /**
     * Hint text meaning "leave empty to use the original project name".
     */
    internal val importNameHint: @Composable () -> Unit = composableLambdaInstance(
        -2010633228,
        false
    ) @Composable {
        Text(
            text = "留空用原项目名",
        )
    } as @Composable () -> Unit
    
    internal val sidebarIcon: @Composable () -> Unit = composableLambdaInstance(
        -245722692,
        false
    ) @Composable {
        // Sidebar/menu icon with an explicit 24.dp size and an opaque dark tint. Unlike the back
        // icon above, its size does not depend on Icon's default.
        Icon(
            painter = painterResource(id = R.drawable.ic_sk_menu),
            contentDescription = "侧边栏",
            modifier = Modifier.size(24.dp),
            tint = Color(0xFF211A16),
        )
    } as @Composable () -> Unit
    
    /**
     * A second empty block with its own key; it is a separate instance from the one above even
     * though both render nothing.
     */
    internal val otherEmptyContent: @Composable () -> Unit = composableLambdaInstance(
        325120646,
        false
    ) @Composable { } as @Composable () -> Unit
    
    /**
     * One of several identical 取消 (cancel) labels, each under a different key. Editing this one
     * leaves the other cancel buttons unchanged.
     */
    internal val renameCancelLabel: @Composable RowScope.() -> Unit = rowScopedInstance(
        325152327,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "取消",
            )
        }
    )
    
    internal val newProjectText: @Composable () -> Unit = composableLambdaInstance(
        -327735281,
        false
    ) @Composable {
        Text(
            text = "新建项目",
        )
    } as @Composable () -> Unit
    
    internal val projectListTitle: @Composable () -> Unit = composableLambdaInstance(
        -407925812,
        false
    ) @Composable {
        // Title text 项目管理 (project management), not row-scoped, so it suits a title or text slot
        // rather than button content.
        Text(
            text = "项目管理",
        )
    } as @Composable () -> Unit
    
    internal val deleteLabel: @Composable RowScope.() -> Unit = rowScopedInstance(
        621528806,
        false,
        @Composable fun RowScope.() {
            // 删除 (delete) label colored Color.Red, setting the destructive action apart from the
            // default-colored labels around it.
            Text(
                text = "删除",
                color = Color.Red,
            )
        }
    )

    internal val exportFpsTitle: @Composable () -> Unit = composableLambdaInstance(
        700889387,
        false
    ) @Composable {
        // Dialog title meaning "generate video – choose frame rate".
        Text(
            text = "生成视频 - 选择帧率",
        )
    } as @Composable () -> Unit

    internal val migrateTitle: @Composable () -> Unit = composableLambdaInstance(
        781079918,
        false
    ) @Composable {
        Text(
            text = "迁移存储位置",
        )
    } as @Composable () -> Unit

    /**
     * Another cancel label with its own key and the default text color.
     */
    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = rowScopedInstance(
        -783662872,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "取消",
            )
        }
    )

    internal val migrateCancelLabel: @Composable RowScope.() -> Unit = rowScopedInstance(
        -874247030,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "取消",
            )
        }
    )

    internal val customFpsLabel: @Composable RowScope.() -> Unit = rowScopedInstance(
        -897413276,
        false,
        @Composable fun RowScope.() {
            // 自定义 (custom) label, row-scoped like the other button labels.
            Text(
                text = "自定义",
            )
        }
    )

    internal val createLabel: @Composable RowScope.() -> Unit = rowScopedInstance(
        -992688504,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "创建",
            )
        }
    )
    
    internal val projectNameLabel: @Composable () -> Unit = composableLambdaInstance(
        -1016831874,
        false
    ) @Composable {
        // Plain label 项目名称 (project name). The entry below adds the hint that an empty name is
        // auto-named.
        Text(
            text = "项目名称",
        )
    } as @Composable () -> Unit
    
    internal val newProjectNameLabel: @Composable () -> Unit = composableLambdaInstance(
        -1325471551,
        false
    ) @Composable {
        // Label meaning "project name (auto-named if left empty)". The auto-naming itself is not
        // done by this text.
        Text(
            text = "项目名称（留空自动命名）",
        )
    } as @Composable () -> Unit
    
    internal val exportCancelLabel: @Composable RowScope.() -> Unit = rowScopedInstance(
        1433967526,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "取消",
            )
        }
    )
    
    internal val generateLabel: @Composable RowScope.() -> Unit = rowScopedInstance(
        -1455808092,
        false,
        @Composable fun RowScope.() {
            // 生成 (generate) confirm label, paired in wording with the frame-rate dialog title
            // above.
            Text(
                text = "生成",
            )
        }
    )
    
    internal val deleteProjectTitle: @Composable () -> Unit = composableLambdaInstance(
        -1516741011,
        false
    ) @Composable {
        Text(
            text = "删除项目",
        )
    } as @Composable () -> Unit
    
    internal val importingText: @Composable () -> Unit = composableLambdaInstance(
        -1576843980,
        false
    ) @Composable {
        // Progress text "importing…". The trailing ellipsis is a single … character, not three
        // dots.
        Text(
            text = "正在导入…",
        )
    } as @Composable () -> Unit
    
    internal val orangeCancelLabel: @Composable RowScope.() -> Unit = rowScopedInstance(
        1643937124,
        false,
        @Composable fun RowScope.() {
            // Cancel label with an opaque orange color, the only cancel entry here that is not in
            // the default text color.
            Text(
                text = "取消",
                color = BrandOrange,
            )
        }
    )
    
    internal val saveLabel: @Composable RowScope.() -> Unit = rowScopedInstance(
        1730344005,
        false,
        @Composable fun RowScope.() {
            // 保存 (save) confirm label.
            Text(
                text = "保存",
            )
        }
    )
    
    internal val exportingTitle: @Composable () -> Unit = composableLambdaInstance(
        1809704586,
        false
    ) @Composable {
        // Progress text "generating video…".
        Text(
            text = "正在生成视频…",
        )
    } as @Composable () -> Unit
    
    internal val migratingTitle: @Composable () -> Unit = composableLambdaInstance(
        1889895117,
        false
    ) @Composable {
        Text(
            text = "正在迁移项目…",
        )
    } as @Composable () -> Unit
    
    internal val migratingText: @Composable () -> Unit = composableLambdaInstance(
        1949115854,
        false
    ) @Composable {
        // Message saying frames are being copied to the new location and that the original data is
        // not deleted until the copy passes verification. This lambda only displays the message
        // and enforces nothing.
        Text(
            text = "正在复制帧文件到新位置，请稍候。复制校验通过前原数据不会被删除。",
        )
    } as @Composable () -> Unit
    
    internal val importCancelLabel: @Composable RowScope.() -> Unit = rowScopedInstance(
        2053170093,
        false,
        @Composable fun RowScope.() {
            // Last of the cancel labels.
            Text(
                text = "取消",
            )
        }
    )
}

/**
 * The RowScope entries take the block as the Compose compiler already wrapped it: a second
 * composableLambdaInstance wrapper reports function arity 2, so its checked cast of the block to a
 * receiver lambda (Function3) fails on the JVM.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
private fun <T> rowScopedInstance(key: Int, tracked: Boolean, block: Any): T = block as T
