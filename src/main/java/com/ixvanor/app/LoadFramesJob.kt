/*
 * Loads a project's frames on the IO dispatcher, then swaps them into the shared frame list and
 * clears the loading and busy state. The IO worker reports progress into loadProgressCounter while
 * it loads. On cancellation the same state is reset and the frame list is left empty. onBack is
 * called, and the flag reset, only when userCancelLoading was set; any other cancellation keeps
 * the screen where it is.
 */
package com.ixvanor.app

import android.content.Context
import android.util.Log
import android.widget.ImageView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.loadFramesJob(
    frameList: SnapshotStateList<AnimFrame>,
    onBack: () -> Unit,
    ctx: Context,
    proj: Ref.ObjectRef<ProjectInfo>,
    loadProgressCounter: AtomicInteger,
    loadingActive: MutableState<Boolean>,
    selectedIndex: MutableIntState,
    onionViewRef: Array<ImageView?>,
    onionEnabled: MutableState<Boolean>,
    onionAlpha: Float,
    holder: FrameHolder,
    busyCancelAction: MutableState<(() -> Unit)?>,
    busyMsg: MutableState<String?>,
    userCancelLoading: MutableState<Boolean>,
) {
            try {
                val loaded = withContext(Dispatchers.IO) {
                    // The progress callback runs on the IO worker, so it writes to an
                    // AtomicInteger.
                    loadProjectMetaFrames(ctx, proj.element) { loadProgressCounter.set(it) }
                }
                loadingActive.value = false
                frameList.clear()
                frameList.addAll(loaded)
                // -1 marks no selection; it is set before updateOnion so the overlay is rebuilt
                // from the new list with nothing selected.
                selectedIndex.intValue = -1
                updateOnion(frameList, onionViewRef, onionEnabled, selectedIndex, onionAlpha, holder)
                busyCancelAction.value = null
                busyMsg.value = null
                Log.i("SMA", "加载完成 实际帧数=${loaded.size}")
            } catch (_: CancellationException) {
                // 取消时清理状态；只有用户主动取消才回到项目列表
                loadingActive.value = false
                frameList.clear()
                selectedIndex.intValue = -1
                busyCancelAction.value = null
                busyMsg.value = null
                // The flag is cleared before onBack so a later cancellation is not taken as
                // another user request.
                if (userCancelLoading.value) {
                    userCancelLoading.value = false
                    Log.i("SMA", "用户取消加载，回项目列表")
                    onBack()
                } else {
                    Log.i("SMA", "加载协程被外部取消(方向重建/页面销毁)，不回退")
                }
            }
}
