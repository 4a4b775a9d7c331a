/*
 * For each emitted frame index, calls trimThumbs on the frame list with that index plus 3, and
 * 200.
 */
package com.ixvanor.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

// Trims decoded thumbnails relative to each frame index the flow emits.
internal class TrimThumbsCollector(private val frameList: SnapshotStateList<AnimFrame>) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        trimThumbs(frameList, value + 3, 200)
    }
}
