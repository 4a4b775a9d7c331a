/*
 * The video exporter. Each frame is decoded at the size of the first frame (even width and
 * height), its layers are burned in, it is converted to NV12 and encoded H.264 with MediaCodec
 * into an MP4 with MediaMuxer at the chosen fps. The audio layers are decoded to 16-bit PCM,
 * mixed from each layer's start frame to its end frame (looped for "loop" layers), as playback
 * plays them, and encoded AAC into the same file. The MP4 then goes to the gallery (MediaStore,
 * Movies/IxvaNor); when MediaStore will not take it, the file stays in the app's own Movies folder.
 */
package com.ixvanor.app

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * This is the sample rate of the mix, the AAC track and the audio timestamps. At 12 fps one frame
 * lasts 44100 / 12 = 3675 samples.
 */
private const val AUDIO_RATE = 44100

/**
 * 把项目按 fps 生成 MP4 并存入相册。成功时给出 (存放位置的说明, 相册条目 Uri；未进相册时为 null)；
 * 每编完一帧回调 onProgress(已完成, 总帧数)；协程被取消时在帧间停下，结果为 CancellationException。
 */
suspend fun exportVideo(ctx: Context, proj: ProjectInfo, fps: Int, onProgress: (Int, Int) -> Unit = { _, _ -> }): Result<Pair<String, Uri?>> = runCatching {
    // All work runs on the IO dispatcher. The outer runCatching turns any exception thrown here,
    // cancellation included, into a failed Result.
    withContext(Dispatchers.IO) {
        val frames = loadProjectMetaFrames(ctx, proj)
        if (frames.isEmpty()) throw IllegalStateException("没有可导出的帧")
        // A bounds-only decode reads the first frame's size without loading pixels, and that size
        // is used for every frame.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(frames[0].file.absolutePath, bounds)
        // Width and height are rounded down to even numbers because NV12 stores colour per 2 x 2
        // block: 1001 x 751 becomes 1000 x 750.
        val w = bounds.outWidth / 2 * 2; val h = bounds.outHeight / 2 * 2
        // An unreadable file leaves outWidth at -1, which rounds to 0 here and fails this check.
        if (w <= 0 || h <= 0) throw IllegalStateException("第 1 帧无法读取")
        // The mix covers exactly the video's length: 24 frames at 12 fps give 24 * 44100 / 12 =
        // 88200 stereo samples.
        val pcm = mixAudioLayers(ctx, proj, fps, frames.size * AUDIO_RATE.toLong() / fps)
        // 音轨先整段编码到内存，视频格式到手时两条轨一起加入混合器
        var audioFormat: MediaFormat? = null
        // The muxer can only start once every track is added, and the video format is known only
        // after the video encoder runs. Audio is therefore encoded first and kept in memory.
        val audioSamples = mutableListOf<Pair<ByteArray, MediaCodec.BufferInfo>>()
        if (pcm != null) {
            val fmt = MediaFormat.createAudioFormat("audio/mp4a-latm", AUDIO_RATE, 2).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            }
            var pos = 0
            // Each encoded chunk is copied into its own array with a fresh BufferInfo, so the kept
            // data does not depend on the codec buffer and info object the callback received.
            runCodec(MediaCodec.createEncoderByType("audio/mp4a-latm"), fmt, true, fill = { buf, _ ->
                if (pos >= pcm.size) null else {
                    // pos counts shorts of the interleaved stereo mix. n is how many shorts fit
                    // the input buffer, capped by what is left.
                    val n = minOf(buf.remaining() / 2, pcm.size - pos)
                    buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, pos, n)
                    // The short view does not move buf's position, so it is advanced by hand, and
                    // runCodec queues buf.position() bytes. The timestamp halves pos: pos 88200 is
                    // 44100 samples, or 1000000 µs.
                    buf.position(buf.position() + n * 2)
                    (pos / 2L * 1_000_000 / AUDIO_RATE).also { pos += n }
                }
            }, onFormat = { audioFormat = it }, onSample = { b, info ->
                audioSamples += ByteArray(info.size).also { b.get(it) } to MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) }
            })
        }
        // The file name carries the current time in milliseconds. Without external storage, the
        // app's private files folder is used.
        val out = File(ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: ctx.filesDir, "${proj.name}_${System.currentTimeMillis()}.mp4")
        out.parentFile?.mkdirs()
        val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var videoTrack = -1
        try {
            val fmt = MediaFormat.createVideoFormat("video/avc", w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                // The bit rate is four bits per pixel: 1000 x 750 gives 3000000.
                setInteger(MediaFormat.KEY_BIT_RATE, w * h * 4)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            // The chunk index from runCodec is the frame index. ensureActive stops a cancelled
            // export before the next frame is decoded.
            runCodec(MediaCodec.createEncoderByType("video/avc"), fmt, true, fill = { buf, i ->
                ensureActive()
                if (i >= frames.size) null else {
                    // Frames are decoded at the first frame's size. A frame that cannot be read
                    // ends the export, and the message gives its 1-based number.
                    val base = decodeFrameScaled(frames[i], w, h) ?: throw IllegalStateException("第 ${i + 1} 帧无法读取")
                    val bmp = renderFrameWithLayers(ctx, base, proj.id, proj.layers, i)
                    base.recycle()
                    putNv12(bmp, buf)
                    bmp.recycle()
                    // Progress is reported once the frame is in the input buffer, counting from 1.
                    onProgress(i + 1, frames.size)
                    // This is the presentation time of frame i: at 12 fps, frame 3 is at 250000
                    // µs.
                    i * 1_000_000L / fps
                }
            }, onFormat = { f ->
                videoTrack = muxer.addTrack(f)
                val audioTrack = audioFormat?.let { muxer.addTrack(it) }
                muxer.start()
                if (audioTrack != null) audioSamples.forEach { (bytes, info) -> muxer.writeSampleData(audioTrack, ByteBuffer.wrap(bytes), info) }
            }, onSample = { b, info -> muxer.writeSampleData(videoTrack, b, info) })
            // On the format change, onFormat adds the video track, then the audio track if there
            // is one. It starts the muxer and writes all buffered audio before any video sample.
            // stop runs only after runCodec has seen the end of stream.
            muxer.stop()
        } catch (e: Throwable) {
            // A partial file is removed on any failure, cancellation included, and the error is
            // rethrown for runCatching to report.
            out.delete(); throw e
        } finally {
            // release is wrapped so an error there does not replace an error already being thrown.
            runCatching { muxer.release() }
        }
        saveToGallery(ctx, out)
    }
}

/**
 * 同步模式跑一个编解码器（encode 为编码器）：fill(输入缓冲, 第几块) 写入一块数据并返回其时间戳，返回 null 表示输入结束；
 * 输出格式交给 onFormat，每块输出（配置数据除外）交给 onSample，直到 END_OF_STREAM。
 */
private fun runCodec(
    codec: MediaCodec, format: MediaFormat, encode: Boolean, fill: (ByteBuffer, Int) -> Long?,
    onFormat: (MediaFormat) -> Unit, onSample: (ByteBuffer, MediaCodec.BufferInfo) -> Unit,
) {
    // The finally block runs whether the loop ends normally or a callback throws. stop is wrapped
    // so release is still reached.
    try {
        codec.configure(format, null, null, if (encode) MediaCodec.CONFIGURE_FLAG_ENCODE else 0)
        codec.start()
        val info = MediaCodec.BufferInfo()
        var chunk = 0
        var inputDone = false
        while (true) {
            if (!inputDone) {
                // Both dequeue calls wait at most 10 ms, so the loop keeps alternating between
                // feeding input and draining output.
                val ix = codec.dequeueInputBuffer(10_000)
                if (ix >= 0) {
                    val buf = codec.getInputBuffer(ix)!!.apply { clear() }
                    // chunk counts input buffers from 0. The call that returns null also uses up
                    // an index.
                    val pts = fill(buf, chunk++)
                    // End of input is an empty buffer carrying the end-of-stream flag. After it,
                    // the loop only drains output.
                    if (pts == null) { codec.queueInputBuffer(ix, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                    else codec.queueInputBuffer(ix, 0, buf.position(), pts, 0)
                }
            }
            val ox = codec.dequeueOutputBuffer(info, 10_000)
            // The format-change code is negative, so after onFormat the check below skips to the
            // next turn.
            if (ox == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) onFormat(codec.outputFormat)
            if (ox < 0) continue
            // Empty buffers and codec-config buffers are released without reaching onSample.
            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) onSample(codec.getOutputBuffer(ox)!!, info)
            codec.releaseOutputBuffer(ox, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
        }
    } finally {
        runCatching { codec.stop() }
        codec.release()
    }
}

/** ARGB 位图转 NV12（YUV420SemiPlanar：整幅 Y，再是 2x2 取样交错的 U、V）写入 out。 */
private fun putNv12(bmp: Bitmap, out: ByteBuffer) {
    val w = bmp.width; val h = bmp.height
    val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
    // Y uses the 16–235 range: white gives ((66 + 129 + 25) * 255 + 128) >> 8 + 16 = 235, and
    // black gives 16.
    for (c in px) out.put((((66 * (c shr 16 and 255) + 129 * (c shr 8 and 255) + 25 * (c and 255) + 128) shr 8) + 16).toByte())
    // Chroma takes the top-left pixel of each 2 x 2 block, U before V. With even sides this writes
    // w*h/2 bytes after the w*h bytes of Y.
    for (y in 0 until h step 2) for (x in 0 until w step 2) {
        val c = px[y * w + x]; val r = c shr 16 and 255; val g = c shr 8 and 255; val b = c and 255
        // Grey pixels give 128 for both U and V, because the weights in each row sum to zero.
        out.put((((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte())
        out.put((((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte())
    }
}

/**
 * 把全部音频图层解码成 16 位 PCM，按 44.1 kHz 立体声（最近点取样）从各自 startFrame 的时刻起、到 endFrame
 * 那一帧结束为止（-1 为到视频结尾；"loop" 层在此之间循环）用 addClamp16 叠加进一段 samples 个立体声样本
 * （视频时长）的缓冲；没有可用音频时返回 null。
 */
private fun mixAudioLayers(ctx: Context, proj: ProjectInfo, fps: Int, samples: Long): ShortArray? {
    // mix stays null until a layer decodes, so a project with no usable audio gets no audio track.
    var mix: ShortArray? = null
    for (layer in proj.layers.filter { it.type == "audio" }) {
        val file = File(projectAssetsDir(ctx, proj.id), layer.content.substringAfterLast('/'))
        val (pcm, rate, ch) = decodePcm(file) ?: continue
        val m = mix ?: ShortArray((samples * 2).toInt()).also { mix = it }
        // For example, startFrame 2 at 12 fps starts at sample 7350.
        val start = layer.startFrame * AUDIO_RATE.toLong() / fps
        // endFrame is inclusive: endFrame 3 at 12 fps ends at 4 * 3675 = 14700, capped at the
        // video length.
        val end = if (layer.endFrame == -1) samples else minOf(samples, (layer.endFrame + 1) * AUDIO_RATE.toLong() / fps)
        // n is the layer's length in 44.1 kHz samples: 22050 mono shorts at 22050 Hz give 44100.
        val n = pcm.size / ch * AUDIO_RATE.toLong() / rate
        // A loop layer fills the whole span, and a single layer stops at its own length. n > 0
        // keeps k % n from dividing by zero. A layer starting past the end gets an empty range.
        for (k in 0 until if (layer.playMode == "loop" && n > 0) end - start else minOf(n, end - start)) {
            // This is nearest-sample resampling: at 22050 Hz each source sample serves two output
            // samples. The index is then multiplied by the channel count to reach the start of
            // that source frame.
            val s = (k % n * rate / AUDIO_RATE).toInt() * ch
            for (c in 0..1) {
                val at = ((start + k) * 2 + c).toInt()
                // Mono sources feed both channels through minOf(c, ch - 1). With more than two
                // channels, only the first two are read.
                m[at] = addClamp16(m[at], pcm[s + minOf(c, ch - 1)])
            }
        }
    }
    return mix
}

/** 用 MediaExtractor + 解码器把音频文件的第一条音轨解成 16 位 PCM：(样本, 采样率, 声道数)；读不出时 null。 */
private fun decodePcm(file: File): Triple<ShortArray, Int, Int>? = runCatching {
    // Any failure, such as first throwing when the file has no audio track, yields null through
    // runCatching.
    val ex = MediaExtractor()
    try {
        ex.setDataSource(file.absolutePath)
        val track = (0 until ex.trackCount).first { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("audio/") }
        ex.selectTrack(track)
        val fmt = ex.getTrackFormat(track)
        // These container values are replaced by the decoder's output format when it reports one,
        // since that format describes the PCM actually produced.
        var rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE); var ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val bytes = ByteArrayOutputStream()
        // readSampleData returns a negative count at the end, which ends input. Otherwise the
        // position is set to the count, so runCodec queues exactly those bytes.
        runCodec(MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!), fmt, false, fill = { buf, _ ->
            val n = ex.readSampleData(buf, 0)
            if (n < 0) null else { buf.position(n); ex.sampleTime.also { ex.advance() } }
        }, onFormat = { f ->
            rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE); ch = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        }, onSample = { b, _ -> ByteArray(b.remaining()).also { b.get(it); bytes.write(it) } })
        val pcm = ShortArray(bytes.size() / 2).also { ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        if (pcm.isEmpty() || ch < 1) null else Triple(pcm, rate, ch)
    } finally { ex.release() }
}.getOrNull()

/** 把 MP4 拷进相册 Movies/IxvaNor 并删去本地文件；MediaStore 不接收时保留本地文件、Uri 为 null。 */
private fun saveToGallery(ctx: Context, file: File): Pair<String, Uri?> {
    val cr = ctx.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
        put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/IxvaNor")
    }
    // A failed insert gives null, which falls through to keeping the local file.
    val uri = runCatching { cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) }.getOrNull()
    // A null output stream throws inside runCatching, so it counts as a failed copy. The local
    // file is deleted only after a successful copy.
    val copied = uri != null && runCatching { cr.openOutputStream(uri)!!.use { o -> file.inputStream().use { it.copyTo(o) } } }.isSuccess
    if (!copied) {
        uri?.let { runCatching { cr.delete(it, null, null) } }
        return "视频已保存到 ${file.absolutePath}" to null
    }
    file.delete()
    return "视频已保存到相册 ${Environment.DIRECTORY_MOVIES}/IxvaNor/${file.name}" to uri
}
