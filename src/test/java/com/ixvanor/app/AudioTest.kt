/*
 * Tests of the shoot screen's audio part: music and narration layers, their sound during playback,
 * and video import, with Robolectric's media shadows standing in for the device's player, recorder,
 * extractor and decoder (whose output images come from stubs/DecodedImageShadow.kt).
 */
package com.ixvanor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ixvanor.app.stubs.DecodedImageShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DecodedImageShadow::class])
class AudioTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Opens the project's shoot screen and waits for its frames. */
    private fun open(p: ProjectInfo): MainActivity {
        val a = launch(compose)
        compose.onNodeWithText(p.name).performClick()
        // Waiting until 正在加载帧… is gone ensures the frames have loaded before the test acts.
        eventually(compose) { compose.onNodeWithText("正在加载帧…").assertDoesNotExist() }
        return a
    }

    /**
     * Scrolling first reaches buttons outside the visible part of a scrolling bar. The 100 ms
     * advance lets the tap's effects show.
     */
    private fun tap(label: String) { compose.onNodeWithText(label).performScrollTo().performClick(); advance(compose, 100) }

    /** Answers the system picker the last tap opened with uri. */
    private fun pick(a: MainActivity, uri: Uri) {
        // The started activity is taken from the shadow's queue and answered with RESULT_OK and
        // uri as its data.
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        advance(compose, 100)
    }

    @Test
    fun narration_recordsIntoAssets_andAddsLayer() {
        val p = makeProject("旁白", 2)
        val a = open(p)
        // The permission is granted after the screen is open and before 录旁白 is tapped.
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap("录旁白")
        tap("停止录音")
        // The first layer in the saved metadata is the recording, and its content names a file in
        // the assets folder.
        val layer = meta(p).getJSONArray("layers").getJSONObject(0)
        assertEquals("narration", layer.getString("kind"))
        assertTrue(File(projectAssetsDir(ctx(), p.id), layer.getString("content")).exists())
    }

    @Test
    fun videoImport_notAVideo_showsError() {
        val p = makeProject("视频", 1)
        val a = open(p)
        tap("导入视频")
        pick(a, Uri.fromFile(File(ctx().cacheDir, "note.txt").apply { writeText("hi") }))
        compose.onNodeWithText("无法读取该视频（不是视频文件或格式不支持）").assertExists()
        // After the error, 导入 stays disabled.
        compose.onNodeWithText("导入").assertIsNotEnabled()
    }

    @Test
    fun music_soundStartsAtItsFrame_stopsOnPause_resumesAtItsOffset_listPreviewLoopDelete() {
        // At 1 fps each frame lasts one second. The rate is saved before the screen opens.
        val p = makeProject("配乐", 4).apply { fps = 1 }
        saveProjectMeta(ctx(), p)
        val a = open(p)
        val players = mutableListOf<MediaPlayer>()
        // Players are collected in creation order: the first for playback, the second after
        // resuming, the third for the preview.
        ShadowMediaPlayer.setCreateListener { mp, _ -> players.add(mp) }
        // Selecting the frame labelled 2 gives the new layer startFrame 1.
        compose.onNodeWithText("2").performClick()
        tap("音乐")
        pick(a, Uri.fromFile(File(ctx().cacheDir, "song.mp3").apply { writeBytes(ByteArray(64)) }))
        val layer = eventually(compose) { meta(p).getJSONArray("layers").getJSONObject(0) }
        assertEquals(listOf("audio", "music", "song", "single", 1), listOf("type", "kind", "label", "playMode", "startFrame").map { layer.get(it) })
        val path = File(projectAssetsDir(ctx(), p.id), layer.getString("content")).absolutePath
        // The shadow player is told the file lasts 60 s with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // playback: the layer's player starts once playback reaches frame 2; pause stops it
        tap("播放")
        // Playback starts at the first frame, before the layer, so no player exists yet.
        assertTrue(players.isEmpty())
        advance(compose, 1_000)
        val mp = players.single()
        // After one second playback is at the layer's frame. The player has just started from the
        // beginning and does not loop, since the layer is single.
        assertTrue(mp.isPlaying && !mp.isLooping && mp.currentPosition < 300)
        assertEquals(DataSource.toDataSource(path), shadowOf(mp).dataSource)
        advance(compose, 1_000)
        tap("暂停")
        // Pausing ends the player rather than pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).state)
        // resumed at frame 3, one second past the layer's start, its sound resumes one second in
        tap("播放")
        // Resumed one frame later, one second past startFrame, the new player starts near 1000 ms,
        // within 300 ms.
        assertEquals(1_000.0, players[1].currentPosition.toDouble(), 300.0)
        tap("暂停")
        // the list: loop mode, preview (stopped by a second tap), delete
        tap("音频")
        tap("单次")
        // Tapping 单次 switches the layer to loop and saves it.
        assertEquals("loop", meta(p).getJSONArray("layers").getJSONObject(0).getString("playMode"))
        tap("试听")
        // The preview plays through a third player that loops.
        assertTrue(players[2].isPlaying && players[2].isLooping)
        tap("停止")
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[2]).state)
        tap("删除")
        assertEquals(0, meta(p).getJSONArray("layers").length())
        // Deleting removes both the layer and its asset file.
        assertTrue(!File(path).exists())
    }

    @Test
    fun videoImport_registeredSource_appendsFrames_keepAudioAddsLayer() {
        val p = makeProject("视频", 1)
        val uri = Uri.fromFile(File(ctx().cacheDir, "clip.mp4").apply { writeBytes(ByteArray(8)) })
        val src = DataSource.toDataSource(ctx(), uri)
        // The first clip has a 32 x 18 video track lasting 1 s at 10 fps, plus a mono 44.1 kHz
        // audio track.
        ShadowMediaExtractor.addTrack(src, MediaFormat.createVideoFormat("video/avc", 32, 18).apply {
            setLong(MediaFormat.KEY_DURATION, 1_000_000); setInteger(MediaFormat.KEY_FRAME_RATE, 10)
        }, ByteArray(4000))
        ShadowMediaExtractor.addTrack(src, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), ByteArray(300))
        // a decoder that outputs one grey 32 x 18 I420 picture per sample
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1000, 864) { _, out -> while (out.hasRemaining()) out.put(-128) })
        val a = open(p)
        tap("导入视频")
        pick(a, uri)
        // The dialog proposes the clip's own 10 fps.
        compose.onNodeWithText("每秒 10 帧").assertExists()
        // an end before the start is refused in the dialog
        compose.onNodeWithText("1.0").performTextReplacement("0.0")
        compose.onNodeWithText("导入").performClick()
        compose.onNodeWithText("起止时间不正确").assertExists()
        compose.onNodeWithText("0.0").performTextReplacement("1")
        compose.onNodeWithText("导入").performClick()
        // The project held one frame; the import brings frameCount to 2 and writes the thumbnail
        // for index 1.
        eventually(compose) { assertEquals(2, meta(p).getInt("frameCount")) }
        assertTrue(File(projectDir(ctx(), p.id), thumbName(1)).exists())
        val layer = meta(p).getJSONArray("layers").getJSONObject(0)
        // The kept audio becomes a layer named after the file, starting at frame 1, the first
        // imported frame.
        assertEquals(listOf("audio", "clip", 1), listOf("type", "label", "startFrame").map { layer.get(it) })
        assertTrue(File(projectAssetsDir(ctx(), p.id), layer.getString("content")).exists())
        // the next clip's default rate is its own: the screen's 12, capped by the clip's 25, not the last dialog's 10
        val next = Uri.fromFile(File(ctx().cacheDir, "fast.mp4").apply { writeBytes(ByteArray(8)) })
        // The second clip is registered at 25 fps with no audio track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx(), next), MediaFormat.createVideoFormat("video/avc", 32, 18).apply {
            setLong(MediaFormat.KEY_DURATION, 1_000_000); setInteger(MediaFormat.KEY_FRAME_RATE, 25)
        }, ByteArray(4000))
        tap("导入视频")
        pick(a, next)
        compose.onNodeWithText("每秒 12 帧").assertExists()
    }
}
