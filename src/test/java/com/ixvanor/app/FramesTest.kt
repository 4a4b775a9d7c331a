/*
 * The shoot screen's playback and frame editing, driven through the app: play, loop, swipe,
 * delete and copy frames or ranges, import an image as a frame; and the undo of a delete's first step.
 */
package com.ixvanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Native graphics are needed to decode the frame JPEGs and to capture the preview as an image.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FramesTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun open(p: ProjectInfo): MainActivity {
        val activity = launch(compose)
        // Clicks the project card, retrying until the list shows it, then waits for frame label 1
        // so the shoot screen has loaded its frames.
        eventually(compose) { compose.onNodeWithText(p.name).performClick() }
        eventually(compose) { compose.onNodeWithText("1").assertExists() }
        return activity
    }

    private fun tap(text: String) { compose.onNodeWithText(text).performClick(); advance(compose, 50) }

    /** A toolbar button, scrolled into view first. */
    private fun tool(text: String) { compose.onNodeWithText(text).performScrollTo(); tap(text) }

    /**
     * Waits until the preview's content description names frame n, which is how these tests
     * observe the shown frame.
     */
    private fun shown(n: Int) = eventually(compose) { compose.onNodeWithContentDescription("第 $n 帧").assertExists() }

    /** The frames on disk as colour letters (R G B Y C), after checking frame_/thumb_ 0..n-1 with no gaps. */
    private fun frames(p: ProjectInfo): String {
        val dir = projectDir(ctx(), p.id)
        val n = meta(p).getInt("frameCount")
        // Sorted names list frame files, then project.json, then thumbnails, so any gap, leftover
        // or stray file fails here.
        assertEquals((0 until n).map(::frameName) + "project.json" + (0 until n).map(::thumbName), dir.list()!!.sorted())
        return (0 until n).map { letter(BitmapFactory.decodeFile(File(dir, frameName(it)).path).getPixel(5, 5)) }.joinToString("")
    }

    /** The nearest of makeProject's colours (JPEG shifts them a little). */
    private fun letter(c: Int): Char = "RGBYC"[listOf(0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF).withIndex()
        .minBy { (_, k) -> (0..2).sumOf { s -> Math.abs((k shr 8 * s and 255) - (c shr 8 * s and 255)) } }.index]

    @Test
    fun play_twoFramesThenStops_loopStartsOver() {
        // At 1 frame per second, each frame shows for 1000 ms, which is what each advance below
        // steps over.
        val p = makeProject("播放项目", 2).apply { fps = 1 }
        saveProjectMeta(ctx(), p)
        open(p)
        tool("播放")
        shown(1)
        val px = compose.onNodeWithContentDescription("第 1 帧").captureToImage().asAndroidBitmap()
        assertEquals('R', letter(px.getPixel(px.width / 2, px.height / 2)))
        compose.onNodeWithText("暂停").assertExists()
        advance(compose, 1_000)
        shown(2)
        advance(compose, 1_000)
        // Without looping, playback stops after the second frame and the button reads 播放 again.
        eventually(compose) { compose.onNodeWithContentDescription("第 2 帧").assertDoesNotExist() }
        compose.onNodeWithText("播放").assertExists()

        // Toggling loop is written to project.json at once.
        tool("循环:关")
        assertTrue(meta(p).getBoolean("loopPlay"))
        compose.onNodeWithText("循环:开").assertExists()
        tool("播放")
        shown(1)
        advance(compose, 1_000)
        shown(2)
        advance(compose, 1_000)
        // With loop on, the frame after the last one is the first again.
        shown(1)
        tool("暂停")
        compose.onNodeWithText("播放").assertExists()
    }

    @Test
    fun swipe_bothWays_wrapsAround() {
        val p = makeProject("滑动项目", 3)
        open(p)
        val box = compose.onNodeWithTag("preview-box")
        // The order 1, 3, 2, then 1 after two rights fits right stepping forward and left stepping
        // back, wrapping at both ends.
        box.performTouchInput { swipeRight() }; shown(1)
        box.performTouchInput { swipeLeft() }; shown(3)
        box.performTouchInput { swipeLeft() }; shown(2)
        box.performTouchInput { swipeRight() }; box.performTouchInput { swipeRight() }; shown(1)
    }

    @Test
    fun delete_selectedFrame_thenRange_renumbers() {
        val p = makeProject("删帧项目", 5)
        open(p)
        // Selects the second frame, G, so deleting it leaves RBYC.
        tap("2")
        tool("删除帧")
        compose.onNodeWithText("删除第 2 帧？").assertExists()
        tap("删除")
        eventually(compose) { assertEquals("RBYC", frames(p)) }
        // the selection stays on index 1, now the blue frame
        shown(2)

        tool("删除范围")
        // The two fields are the first and last frame numbers, counted from 1; deleting 2–3 of
        // RBYC removes B and Y.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("2")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("3")
        tap("删除")
        compose.onNodeWithText("删除第 2–3 帧，共 2 帧？").assertExists()
        tap("删除")
        eventually(compose) { assertEquals("RC", frames(p)) }
    }

    @Test
    fun markDeleted_cancelOrFailure_restoresFiles() {
        val p = makeProject("撤销项目", 3)
        val dir = projectDir(ctx(), p.id)
        val before = dir.list()!!.sorted()
        // Works on the frame files directly, with no activity launched.
        val list = loadProjectMetaFrames(ctx(), p)
        // a cancel seen right after the rename puts the frame back
        assertFalse(markFrameDeleted(dir, list[1], AtomicInteger(), AtomicBoolean(true)))
        assertEquals(before, dir.list()!!.sorted())
        assertFalse(markRangeDeleted(list, AtomicBoolean(true), dir, AtomicInteger()))
        assertEquals(before, dir.list()!!.sorted())
        // a rename failing part-way restores the frames already moved
        val missing = AnimFrame(0, null, null, File(dir, frameName(7)))
        assertFalse(markRangeDeleted(list.take(2) + missing, AtomicBoolean(false), dir, AtomicInteger()))
        assertEquals(before, dir.list()!!.sorted())
    }

    @Test
    fun copy_frameAndRange_appendedAtEnd() {
        val p = makeProject("复制项目", 2)
        open(p)
        // Copying frame 1, R, appends it as a new last frame.
        tap("1")
        tool("复制帧")
        eventually(compose) { assertEquals("RGR", frames(p)) }
        tool("复制范围")
        // Only the second field is set, to 2; the expected RGRRG shows the range 1–2 appended
        // after RGR.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("2")
        tap("复制")
        eventually(compose) { assertEquals("RGRRG", frames(p)) }
    }

    @Test
    fun importImage_appendsFrame() {
        val p = makeProject("导入项目", 1)
        val png = File(ctx().cacheDir, "in.png")
        // A blue PNG, so the imported frame reads B after the red first frame.
        png.outputStream().use { solid(0xFF0000FF.toInt()).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = open(p)
        tool("导入图片")
        // the first started activity is the camera permission request at launch
        val req = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        // Answers the picker with the PNG's file URI, as a chosen document would be returned.
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        eventually(compose) { assertEquals("RB", frames(p)) }
        compose.onNodeWithText("2").assertExists()
    }
}
