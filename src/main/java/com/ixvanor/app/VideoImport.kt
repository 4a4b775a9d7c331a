/*
 * Reads a video source through MediaExtractor in three ways: it reports the track properties,
 * decodes frames at regular timestamps into ARGB bitmaps, and copies an audio range into an MP4
 * file without re-encoding. Each entry point opens its own extractor and releases it in a finally
 * block, so the calls share no state and can run in any order. probeVideo produces the VideoInfo
 * whose duration and video mime extractFrames relies on. Decoded frames pass through toBitmapARGB
 * before they reach the caller's callback.
 */
package com.ixvanor.app

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer

/** Kaynak videoyu açıp bilgilerini döndürür; başarısızsa null. */
fun probeVideo(context: Context, uri: Uri): VideoInfo? {
    val ex = MediaExtractor()
    return try {
        ex.setDataSource(context, uri, null)
        // Only the first video track and the first audio track are recorded, because the isEmpty
        // checks on vm and am skip any later track of the same kind.
        var dur = 0L; var w = 0; var h = 0; var vm = ""; var am = ""; var vfr = 0
        for (t in 0 until ex.trackCount) {
            val f = ex.getTrackFormat(t)
            val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
            when {
                mime.startsWith("video/") && vm.isEmpty() -> {
                    w = f.getInteger(MediaFormat.KEY_WIDTH)
                    h = f.getInteger(MediaFormat.KEY_HEIGHT)
                    // When the key is absent, the duration stays 0, and the frame rate likewise
                    // stays 0 if it cannot be read as either type.
                    if (f.containsKey(MediaFormat.KEY_DURATION)) dur = f.getLong(MediaFormat.KEY_DURATION)
                    if (f.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        vfr = runCatching { f.getInteger(MediaFormat.KEY_FRAME_RATE) }.getOrDefault(0)
                        // Tamsayı olarak okunamazsa kayan noktalı değer denenir.
                        if (vfr <= 0) {
                            vfr = runCatching { f.getFloat(MediaFormat.KEY_FRAME_RATE).toInt() }.getOrDefault(0)
                        }
                    }
                    vm = mime
                }
                mime.startsWith("audio/") && am.isEmpty() -> am = mime
            }
        }
        // A source with audio but no video still yields null, and so does any thrown exception.
        if (vm.isEmpty()) null else VideoInfo(dur, w, h, vm, am, vfr)
    } catch (e: Throwable) { null } finally { ex.release() }
}

/**
 * Videonun seçilen aralığından kareleri çözer ve her hedef zaman noktası
 * için `onFrame` çağrısı yapar.
 *
 * @param onFrame kareyi işler; `false` dönerse kare sayılmaz.
 * @param onProgress her sayılan karede 0..total ilerleme bildirimi.
 * @return işlenen kare sayısı (en fazla maxFrames); video parçası yoksa 0, hata: -1.
 */
fun extractFrames(
    context: Context,
    uri: Uri,
    info: VideoInfo,
    params: ExtractParams,
    maxFrames: Int,
    onFrame: (Bitmap, presentationUs: Long) -> Boolean,
    onProgress: (done: Int, total: Int) -> Unit,
): Int {
    val ex = MediaExtractor()
    var codec: MediaCodec? = null
    return try {
        ex.setDataSource(context, uri, null)
        // Video parçasını seç + formatını iste.
        var videoTrack = -1
        for (t in 0 until ex.trackCount) {
            if ((ex.getTrackFormat(t).getString(MediaFormat.KEY_MIME) ?: "").startsWith("video/")) {
                videoTrack = t; break
            }
        }
        // An early return inside try still runs the finally block, so the extractor is released.
        if (videoTrack < 0) return 0
        ex.selectTrack(videoTrack)
        val videoFormat = ex.getTrackFormat(videoTrack)
        // The range is clamped to the known duration. For example, with start 1_000_000, end
        // 5_000_000, duration 4_000_000 and interval 500_000, span is 3_000_000 and total is 7,
        // capped by maxFrames. If start is past end, total is 1, and a zero interval throws here,
        // which gives -1.
        val hi = minOf(params.endUs, info.durationUs)
        val span = (hi - params.startUs).coerceAtLeast(0L)
        val total = ((span / params.frameIntervalUs).toInt() + 1).coerceAtMost(maxFrames)
        // Seeking to the previous sync sample lets the decoder start on a keyframe, so frames
        // earlier than startUs are decoded but skipped by the check below.
        ex.seekTo(params.startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

        codec = MediaCodec.createDecoderByType(info.videoMime)
        // No surface is configured, so decoded frames are read back as Image objects.
        codec.configure(videoFormat, null, null, 0)
        codec.start()
        val bufferInfo = MediaCodec.BufferInfo()
        // Hedef zaman noktaları: params.startUs + k*frameIntervalUs
        var targetUs = params.startUs
        var taken = 0
        var stop = false
        var inputDone = false
        while (!stop && taken < total) {
            // Input besle (akış sonu henüz gönderilmediyse).
            if (!inputDone) {
                val inIdx = codec.dequeueInputBuffer(10_000)
                if (inIdx >= 0) {
                    val inBuf = codec.getInputBuffer(inIdx)
                    if (inBuf != null) {
                        val sz = ex.readSampleData(inBuf, 0)
                        // A negative size means the track is exhausted, so a single empty
                        // end-of-stream buffer is queued and feeding stops.
                        if (sz >= 0) {
                            codec.queueInputBuffer(inIdx, 0, sz, ex.sampleTime, ex.sampleFlags)
                            ex.advance()
                        } else {
                            codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        }
                    }
                }
            }
            // Output oku.
            val outIdx = codec.dequeueOutputBuffer(bufferInfo, 10_000)
            // Negative indexes carry no buffer to release, so the loop just polls again.
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || outIdx < 0) continue
            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) stop = true
            val img = codec.getOutputImage(outIdx)
            if (bufferInfo.size > 0 && img != null && bufferInfo.presentationTimeUs >= params.startUs) {
                if (bufferInfo.presentationTimeUs > params.endUs) {
                    stop = true
                } else {
                    // Aynı kare, gerisinde kaldığı her hedef zaman noktası için iletilir.
                    var emit = true
                    // One decoded frame is passed on for every target time it has reached. With
                    // interval 100_000 and targetUs at 100_000, a frame at 250_000 is emitted for
                    // 100_000 and 200_000, then stops at 300_000. When onFrame returns false,
                    // targetUs still advances, so that time point is dropped and not retried.
                    while (emit && taken < total) {
                        if (bufferInfo.presentationTimeUs < targetUs) { emit = false; continue }
                        // A fresh bitmap is converted for each emission, so callers never share
                        // one instance.
                        val bmp = img.toBitmapARGB()
                        emit = onFrame(bmp, bufferInfo.presentationTimeUs)
                        if (emit) { taken++; onProgress(taken, total) }
                        targetUs += params.frameIntervalUs
                    }
                }
            }
            // The Image is closed before its codec buffer is released back to the decoder.
            img?.close()
            codec.releaseOutputBuffer(outIdx, false)
        }
        // The count can be lower than total when the stream ends before all target times are
        // reached.
        taken
    } catch (e: Throwable) {
        -1
    } finally {
        // These calls are wrapped because the codec may never have been configured or started when
        // an earlier step threw.
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        ex.release()
    }
}

/**
 * Seçilen zaman aralığındaki sesi yeniden kodlamadan (remux) yeni dosyaya
 * yazar. Hata olursa false döner ve dosya silinir.
 */
fun extractAudioTrack(context: Context, uri: Uri, startUs: Long, endUs: Long, outFile: File): Boolean {
    val ex = MediaExtractor()
    var muxer: MediaMuxer? = null
    return try {
        ex.setDataSource(context, uri, null)
        var audioTrack = -1
        for (t in 0 until ex.trackCount) {
            if ((ex.getTrackFormat(t).getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) {
                audioTrack = t; break
            }
        }
        if (audioTrack < 0) return false
        ex.selectTrack(audioTrack)
        val fmt = ex.getTrackFormat(audioTrack)
        muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // The track must be added before start, because MediaMuxer rejects new tracks after
        // starting.
        val mt = muxer.addTrack(fmt)
        muxer.start()
        ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        var safety = 0
        // The counter caps the copy at two million samples even if the end of the track is never
        // reported.
        while (safety++ < 2_000_000) {
            val sz = ex.sampleSize
            // A sampleSize of -1 marks the end of the track.
            if (sz < 0) break
            val t = ex.sampleTime
            if (t > endUs) break
            val buf = ByteBuffer.allocate(sz.toInt())
            ex.readSampleData(buf, 0)
            val ci = MediaCodec.BufferInfo().apply {
                size = sz.toInt(); offset = 0
                // Timestamps are shifted so the output starts at zero. Samples before startUs that
                // are reached by the sync seek are clamped to 0, e.g. t 950_000 with start
                // 1_000_000 gives 0.
                presentationTimeUs = (t - startUs).coerceAtLeast(0L)
                flags = ex.sampleFlags
            }
            muxer.writeSampleData(mt, buf, ci)
            ex.advance()
        }
        muxer.stop(); muxer.release()
        true
    } catch (e: Throwable) {
        // On failure the partial file is removed and the muxer is shut down with its errors
        // swallowed, so false is always returned.
        runCatching { outFile.delete() }
        runCatching { muxer?.stop() }
        runCatching { muxer?.release() }
        false
    } finally { ex.release() }
}

// ── Yardımcı dönüşümler ─────────────────────────────────────────────────

/** YUV 4:2:0 planlı görüntüyü ARGB_8888 bitmap'e çevirir. */
fun Image.toBitmapARGB(): Bitmap {
    val w = width; val h = height
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val planes = planes
    // The planes are read as Y, U and V, with chroma shared by each 2x2 block of pixels.
    val yPlane = planes[0]; val uPlane = planes[1]; val vPlane = planes[2]
    val yb = yPlane.buffer; val ub = uPlane.buffer; val vb = vPlane.buffer
    val yStride = yPlane.rowStride; val yPix = yPlane.pixelStride
    val uStride = uPlane.rowStride; val uPix = uPlane.pixelStride
    val vStride = vPlane.rowStride; val vPix = vPlane.pixelStride
    val argb = IntArray(w * h)
    var outIdx = 0
    for (j in 0 until h) {
        val yRow = j * yStride
        // Shifting j and i right by one maps two luma rows and two luma columns onto one chroma
        // sample, while the row and pixel strides handle padded or interleaved layouts.
        val uRow = (j shr 1) * uStride
        val vRow = (j shr 1) * vStride
        for (i in 0 until w) {
            val Y = yb.get(yRow + i * yPix).toInt() and 0xFF
            val U = (ub.get(uRow + (i shr 1) * uPix).toInt() and 0xFF) - 128
            val V = (vb.get(vRow + (i shr 1) * vPix).toInt() and 0xFF) - 128
            // The coefficients are fixed-point values scaled by 1024, and shr 10 divides by it.
            // For example, Y 100 with V 50 gives 71800 shr 10 = 70, so r is 170, and results are
            // clamped to 0..255.
            val r = (Y + ((V * 1436) shr 10)).coerceIn(0, 255)
            val g = (Y - ((V * 731 + U * 352) shr 10)).coerceIn(0, 255)
            val b = (Y + ((U * 1814) shr 10)).coerceIn(0, 255)
            // Alpha is always fully opaque.
            argb[outIdx++] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
    }
    // A stride of w matches the tightly packed argb array.
    bmp.setPixels(argb, 0, w, 0, 0, w, h)
    return bmp
}

/** Mikro saniye zamanını proje çerçeve indeksine çevirir. */
fun timeToFrameIndex(timeUs: Long, projectFps: Int): Int =
    ((timeUs * projectFps) / 1_000_000L).toInt()
