package com.ixvanor.app

import android.app.Application
import android.content.Intent
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import android.view.Surface
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** An H.264 stand-in: copies each NV12 frame through, notes the configured frame rate, can hold a frame. */
    private class Encoder : ShadowMediaCodec.CodecConfig.Codec {
        // Written on the codec's configure call and read on the test thread, so it is volatile.
        @Volatile var fps = 0
        // While set, each process call waits up to 5 s, which keeps an export running long enough
        // for the cancel tap to land mid-export.
        @Volatile var hold: CountDownLatch? = null
        // The frame is copied unchanged, so two exported frames give exactly 2 * FRAME bytes.
        override fun process(input: ByteBuffer, output: ByteBuffer) { hold?.await(5, TimeUnit.SECONDS); output.put(input) }
        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) { fps = format.getInteger(MediaFormat.KEY_FRAME_RATE) }
    }
    private val enc = Encoder()

    /**
     * Input and output buffers hold two frames each, 2 * 86400 = 172800 bytes.
     */
    @Before fun encoder() = ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(FRAME * 2, FRAME * 2, enc))

    /**
     * The 100 ms advance lets dialogs and state changes settle before the next query.
     */
    private fun tap(text: String) { compose.onNodeWithText(text).performClick(); advance(compose, 100) }
    /**
     * Scrolls the tool into view first, since a click on an off-screen node would fail.
     */
    private fun tool(text: String) { compose.onNodeWithText(text).performScrollTo(); tap(text) }
    /**
     * Returns the node's whole first text, found by a fragment, and throws if no node matches.
     */
    private fun textOf(part: String) = compose.onNodeWithText(part, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text
    /** Where MediaStore's first inserted video is written. */
    private fun gallery(out: OutputStream) = shadowOf(ctx().contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), out)

    private fun open(p: ProjectInfo) {
        launch(compose)
        eventually(compose) { compose.onNodeWithText(p.name).performClick() }
        // Waits until a node reading "2" shows and the frame-loading message is gone, so the tools
        // act on loaded frames.
        eventually(compose) { compose.onNodeWithText("2").assertIsDisplayed(); compose.onNodeWithText("正在加载帧…").assertDoesNotExist() }
    }

    @Test
    fun shoot_exportTwoFramesWithText_atChosenFps_thenCancel() {
        val p = makeProject("导出", 2)
        p.layers += LayerInfo("t", "text", "HI", 0.5f, 0.5f, fontSize = 0.4f)
        saveProjectMeta(ctx(), p)
        val saved = ByteArrayOutputStream().also { gallery(it) }
        open(p)
        tool("生成视频")
        compose.onNodeWithText("生成视频 - 选择帧率").assertIsDisplayed()
        tap("12"); tap("生成")
        eventually(compose) { compose.onNodeWithText("生成完成").assertIsDisplayed() }
        assertEquals(12, enc.fps)
        assertTrue(textOf("视频已保存到相册").endsWith(".mp4"))
        val mp4 = saved.toByteArray()
        assertEquals(2 * FRAME, mp4.size)
        // frame 1 is red (Y 81); the white text layer is burned in (Y near 235)
        assertTrue((0 until W * H).count { mp4[it].toInt() and 255 > 200 } > 100)
        tap("确定")

        // Set before the second export so the encoder stalls on its first frame.
        enc.hold = CountDownLatch(1)
        tool("生成视频"); tap("生成")
        compose.onNodeWithText("正在生成视频…").assertIsDisplayed()
        tap("取消")
        // Releases the stalled encoder after the cancel, rather than leaving it until the 5 s
        // timeout.
        enc.hold!!.countDown()
        eventually(compose) { compose.onNodeWithText("生成已取消").assertIsDisplayed() }
    }

    @Test
    fun list_exportFromCard_customFps() {
        val p = makeProject("列表导出", 2)
        launch(compose)
        // the card's actions, revealed by a swipe: 导出 opens the fps dialog
        val card = compose.onNode(hasClickAction() and hasText(p.name))
        eventually(compose) { card.assertExists() }
        card.performTouchInput { swipeLeft() }
        advance(compose, 300)
        tap("导出")
        tap("自定义")
        // The custom fps dialog's only editable field.
        compose.onNode(hasSetTextAction()).performTextReplacement("10")
        tap("生成")
        eventually(compose) { compose.onNodeWithText("生成完成").assertIsDisplayed() }
        assertEquals(10, enc.fps)
        // textOf throws when no node matches, so this call asserts that the saved message is
        // shown.
        textOf("视频已保存到相册")
        tap("确定")
        compose.onNodeWithText("生成完成").assertDoesNotExist()
    }

    @Test
    fun export_mixesAudioLayersFromStartToEndFrame_loopsToTheEnd_clamped() {
        val p = makeProject("声音", 4)
        // two mono 1 s tracks of 15000 and 20000; the decoder stand-in hands the samples through as PCM
        for ((name, v) in listOf("a.mp3" to 15000, "b.mp3" to 20000)) {
            val f = File(projectAssetsDir(ctx(), p.id), name).apply { writeText("mp3") }
            // 44100 16-bit samples give 88200 bytes, one second of mono at 44.1 kHz.
            val pcm = ByteBuffer.allocate(88200).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(44100) { putShort(v.toShort()) } }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.absolutePath), MediaFormat.createAudioFormat("audio/mpeg", 44100, 1), pcm.array())
        }
        p.layers += LayerInfo("a", "audio", "a.mp3", 0f, 0f, playMode = "loop")
        p.layers += LayerInfo("b", "audio", "b.mp3", 0f, 0f, startFrame = 1, endFrame = 1)
        // the gallery refuses the copy: the MP4 stays in the app's folder
        gallery(object : OutputStream() { override fun write(b: Int) = throw IOException() })
        // At 2 fps, four frames make a 2 s video, and each frame lasts 0.5 s, or 22050 samples.
        val (msg, uri) = runBlocking { exportVideo(ctx(), p, 2) }.getOrThrow()
        // A null uri means the gallery copy failed, and the message then carries the file path
        // after "视频已保存到 ".
        assertEquals(null, uri)
        val bytes = File(msg.substringAfter("视频已保存到 ")).readBytes()
        // 2 s of 44.1 kHz stereo AAC input first, then the four frames
        assertEquals(352800 + 4 * FRAME, bytes.size)
        val s = ByteBuffer.wrap(bytes, 0, 352800).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // a alone; from frame 1 both (clamped); b stops after its end frame 1; a loops to the video's end
        assertEquals(listOf(15000, 32767, 32767, 15000, 15000), listOf(2 * 22049 + 1, 2 * 22050, 2 * 44099 + 1, 2 * 44100, 2 * 88199 + 1).map { s[it].toInt() })
    }

    @Test
    fun shoot_zipAndShare() {
        val p = makeProject("打包", 2)
        open(p)
        tool("打包分享")
        // Drains the started activities until the share chooser appears.
        val chooser = eventually(compose) { generateSequence { shadowOf(ctx() as Application).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER } }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${ctx().packageName}.fileprovider", uri.authority)
        // The zip is served from cacheDir under the URI's last path segment.
        val zip = File(ctx().cacheDir, uri.lastPathSegment!!)
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertTrue(names.containsAll(listOf("project.json", "frame_0000.jpg", "frame_0001.jpg")))
        compose.onNodeWithText("正在打包…").assertDoesNotExist()
    }

    @Test
    fun shoot_lanShare_peerImports_untilTurnedOffOrLeft() {
        // Points the LAN address and broadcast at loopback, so the share server and the import
        // both run on this host.
        System.setProperty("ixvanor.lanIp", "127.0.0.1")
        System.setProperty("ixvanor.broadcast", "127.0.0.1")
        val p = makeProject("共享", 2)
        open(p)
        tool("内网共享")
        val url = textOf("http://127.0.0.1:")
        // Downloads the shared project over HTTP as a new project named "收到".
        val copy = importProjectFromUrl(ctx(), url, "收到")!!
        assertEquals(2, copy.frameCount)
        assertTrue(File(projectDir(ctx(), copy.id), frameName(1)).length() > 0)
        // a folder two levels down links up to its parent
        File(projectAssetsDir(ctx(), p.id), "sub").mkdirs()
        assertTrue(java.net.URL("$url/assets/sub").readText().contains("href='/assets'>../"))
        // While sharing, the tool reads "内网共享:开", and tapping it turns the share off.
        tool("内网共享:开")
        compose.onNodeWithText(url).assertDoesNotExist()
        // Once the share is off, an import from the old URL must fail.
        assertTrue(runCatching { importProjectFromUrl(ctx(), url) }.isFailure)
        // leaving the screen stops a running share too
        tool("内网共享")
        val again = textOf("http://127.0.0.1:")
        compose.onNodeWithTag("back").performClick()
        advance(compose, 100)
        // The back tap must also have stopped the second share's server.
        assertTrue(runCatching { importProjectFromUrl(ctx(), again) }.isFailure)
    }

    companion object {
        const val W = 320
        const val H = 180
        /**
         * One NV12 frame is a full-size Y plane plus a half-size interleaved UV plane: 320 * 180 *
         * 3 / 2 = 86400 bytes.
         */
        const val FRAME = W * H * 3 / 2
    }
}
