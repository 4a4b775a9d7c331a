/*
 * The data model shared by storage, the screens and the frame pipeline: a project's metadata
 * (ProjectInfo with its layers, labels and brush strokes), one frame on disk (AnimFrame), the
 * bitmaps the camera preview and onion skin hold on to (FrameHolder), what a video probe reports
 * (VideoInfo) and how frames are taken from it (ExtractParams), and the LAN beacon's records.
 */
package com.ixvanor.app

import android.graphics.Bitmap
import java.io.File

/** project.json 的内容；默认值与 listProjects 缺键时读回的值一致。 */
data class ProjectInfo(
    val id: String,
    var name: String,
    val createdAt: Long,
    var frameCount: Int,
    val orientation: String = "landscape",
    var loopPlay: Boolean = false,
    val layers: MutableList<LayerInfo> = mutableListOf(),
    val labels: List<LabelInfo> = emptyList(),
    val onionAnchor: Int = -1,
    val storage: String = "internal",
    val metaMtime: Long = 0L,
    val migrateCount: Int = 1,
    val uuid: String = "",
    var fps: Int = 24,
)

/** 图层：位置、字号、缩放都是相对帧宽高的比例；endFrame = -1 表示到最后一帧。 */
data class LayerInfo(
    val id: String,
    var type: String,
    var content: String,
    var x: Float,
    var y: Float,
    var scale: Float = 1f,
    var fontSize: Float = 0.06f,
    var color: String = "#FFFFFF",
    var font: String = "sans",
    var startFrame: Int = 0,
    var endFrame: Int = -1,
    val strokes: MutableList<BrushStroke> = mutableListOf(),
    var playMode: String = "single",
    var label: String = "",
    var kind: String = "",
    var rotate: Float = 0f,
    var flipH: Boolean = false,
    var visible: Boolean = true,
)

data class LabelInfo(val frame: Int, val name: String, val note: String, val level: Int)

/** 一笔：点是相对画布宽高的 0..1 坐标，width 是画布宽的比例。 */
data class BrushStroke(val color: String, val width: Float, val erase: Boolean, val points: MutableList<Pair<Float, Float>>)

/** 一帧：磁盘上的 frame_NNNN.jpg，解码后的整图与缩略图按需缓存。 */
class AnimFrame(val id: Long, var bitmap: Bitmap?, var thumb: Bitmap?, var file: File) {
    /** Same folder as the frame, thumb_NNNN.jpg for frame_NNNN.jpg. */
    val thumbFile: File get() = File(file.parentFile, thumbNameFromName(file.name))
}

/** 取景器最新一帧与洋葱皮当前显示的位图。 */
class FrameHolder {
    @Volatile var liveBmp: Bitmap? = null
    @Volatile var onionBmp: Bitmap? = null
}

data class VideoInfo(val durationUs: Long, val width: Int, val height: Int, val videoMime: String, val audioMime: String, val frameRate: Int)

data class ExtractParams(val startUs: Long, val endUs: Long, val frameIntervalUs: Long)

/** 局域网里发现的一个共享项目；ts 为收到时间，过期剔除用。 */
data class BeaconInfo(val url: String, val name: String, val frames: Int, val uuid: String, val ts: Long = System.currentTimeMillis())

/** 广播 / 监听线程的停止开关。 */
class BeaconHandle {
    @Volatile private var stopFlag = false
    fun stop() { stopFlag = true }
    fun stopped(): Boolean = stopFlag
}
