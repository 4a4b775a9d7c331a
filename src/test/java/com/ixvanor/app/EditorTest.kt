/*
 * The layer editor through the shoot screen: adding, dragging, hiding and saving text and sticker layers,
 * drawing a brush layer and turning it into an image; a failed save that keeps the editor; and the
 * renderer's rules for hidden and out-of-range layers and removed strokes.
 */
package com.ixvanor.app

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Native graphics let the tests read real pixels from renderFrameWithLayers.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun tap(text: String) { compose.onNodeWithText(text).performClick(); advance(compose, 100) }

    /** Opens a 2-frame project with the given layers and its layer editor; returns the project and the activity. */
    private fun openEditor(vararg layers: LayerInfo): Pair<ProjectInfo, MainActivity> {
        val p = makeProject("层测", 2)
        // The layers are saved into project.json before launch, so the app loads them with the
        // project.
        p.layers += layers
        saveProjectMeta(ctx(), p)
        val activity = launch(compose)
        tap("层测")
        // Waits for the 图层 button to become enabled, then scrolls it into view in case the toolbar
        // holds it off screen.
        eventually(compose) { compose.onNodeWithText("图层").assertIsEnabled() }
        compose.onNodeWithText("图层").performScrollTo()
        tap("图层")
        return p to activity
    }

    @Test
    fun textAndSticker_dragHideSave_renderedWithLayers() {
        val (p, _) = openEditor()
        tap("文字")
        compose.onNodeWithTag("layer-content").performTextReplacement("你好")
        tap("贴纸")
        compose.onNodeWithTag("stickers").onChildren()[1].performClick() // ⭐
        advance(compose, 100)
        // The text layer was added first as layer-0, so layer-1 is the sticker.
        val node = compose.onNodeWithTag("layer-1")
        val before = node.fetchSemanticsNode().boundsInRoot
        // Drags 80 px to the right; the check below accepts any move over 40 px with under 1 px of
        // vertical drift.
        node.performTouchInput { swipe(center, center + Offset(80f, 0f)) }
        advance(compose, 100)
        // the canvas shows the sticker where the drag put it
        val after = node.fetchSemanticsNode().boundsInRoot
        val moved = after.center - before.center
        assertTrue(moved.x > 40f && kotlin.math.abs(moved.y) < 1f)
        // and turned at once by 右转
        tap("右转")
        // Turning changes the sticker's bounding box, so its width grows by more than 1 px.
        assertTrue(node.fetchSemanticsNode().boundsInRoot.width > after.width + 1f)
        // choosing the text layer in the panel selects it; hidden, it leaves the canvas
        tap("图层列表")
        tap("文字 你好")
        tap("隐藏")
        compose.onNodeWithTag("layer-0").assertDoesNotExist()
        compose.onNodeWithTag("layer-1").assertExists()
        tap("保存")
        advance(compose, 200)
        // A successful save shows a toast and closes the editor, so the panel title disappears.
        assertEquals("已保存图层", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("图层列表").assertDoesNotExist()

        val ls = meta(p).getJSONArray("layers")
        val text = ls.getJSONObject(0); val sticker = ls.getJSONObject(1)
        assertEquals(listOf("text", "你好", false), listOf(text.getString("type"), text.getString("content"), text.getBoolean("visible")))
        // The text layer was never moved, so it keeps 0.5, 0.3; the sticker keeps y 0.44, and the
        // drag pushes its x past 0.55.
        assertEquals(0.5, text.getDouble("x"), 1e-4); assertEquals(0.3, text.getDouble("y"), 1e-4)
        assertEquals(listOf("sticker", "⭐"), listOf(sticker.getString("type"), sticker.getString("content")))
        assertTrue(sticker.getDouble("x") > 0.55); assertEquals(0.44, sticker.getDouble("y"), 1e-4)

        // the saved sticker is burnt into a rendered frame at its position
        val layers = listProjects(ctx()).first { it.id == p.id }.layers
        val out = renderFrameWithLayers(ctx(), solid(Color.BLACK), p.id, layers, 0)
        // Normalised x and y are turned into pixels with 320 and 180, the size at which this check
        // reads the render.
        assertNotEquals(Color.BLACK, out.getPixel((layers[1].x * 320).toInt(), (layers[1].y * 180).toInt()))
    }

    @Test
    fun brushStroke_savedOnLeave_tapNearSelects_finishedAsImage() {
        val (p, activity) = openEditor()
        tap("画笔")
        val canvas = compose.onNodeWithTag("editor-canvas")
        // In brush mode, a drag from 20%, 30% to 60%, 70% of the canvas draws one stroke.
        canvas.performTouchInput { swipe(percentOffset(0.2f, 0.3f), percentOffset(0.6f, 0.7f)) }
        advance(compose, 100)
        // Going back with an unsaved stroke brings up the leave prompt, and its 保存并退出 saves and
        // closes.
        activity.onBackPressedDispatcher.onBackPressed()
        advance(compose, 100)
        tap("保存并退出")
        advance(compose, 200)
        val brush = meta(p).getJSONArray("layers").getJSONObject(0)
        assertEquals("brush", brush.getString("type"))
        assertTrue(brush.getJSONArray("strokes").getJSONObject(0).getJSONArray("points").length() >= 2)

        tap("图层")
        // A tap near a point of the stroke selects the brush layer and shows 完成笔迹; a tap on empty
        // canvas clears the selection.
        canvas.performTouchInput { click(percentOffset(0.6f, 0.7f)) } // the stroke's last point
        advance(compose, 100)
        compose.onNodeWithText("完成笔迹").assertExists()
        canvas.performTouchInput { click(percentOffset(0.95f, 0.05f)) } // empty canvas
        advance(compose, 100)
        compose.onNodeWithText("完成笔迹").assertDoesNotExist()
        canvas.performTouchInput { click(percentOffset(0.6f, 0.7f)) }
        advance(compose, 100)
        // Finishing turns the brush layer into an image layer whose file is written to the
        // project's assets folder.
        tap("完成笔迹")
        tap("保存")
        advance(compose, 200)
        val img = meta(p).getJSONArray("layers").getJSONObject(0)
        assertEquals("image", img.getString("type"))
        assertNotNull(BitmapFactory.decodeFile(File(projectAssetsDir(ctx(), p.id), img.getString("content")).path))
        // The image matches the middle of the stroke's span: x is (0.2 + 0.6) / 2 = 0.4 and y is
        // (0.3 + 0.7) / 2 = 0.5, within 0.05.
        assertEquals(0.4, img.getDouble("x"), 0.05); assertEquals(0.5, img.getDouble("y"), 0.05)
    }

    @Test
    fun leaveUnsaved_asks_failedSaveStays_notSavingDropsChanges_audioNotShown_unchangedClosesAtOnce() {
        // Starts with one audio layer, which the editor neither draws nor lists.
        val (p, activity) = openEditor(LayerInfo("m", "audio", "song.mp3", 0f, 0f))
        // Adding a text layer leaves unsaved changes, so going back asks before leaving.
        tap("文字")
        activity.onBackPressedDispatcher.onBackPressed()
        advance(compose, 100)
        // a save that cannot write project.json keeps the editor open
        val json = File(projectDir(ctx(), p.id), "project.json")
        val saved = json.readText()
        // Replacing project.json with a directory makes the save's write fail.
        json.delete(); json.mkdir()
        tap("保存并退出")
        advance(compose, 200)
        assertEquals("保存失败：存储空间不足", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("图层列表").assertExists()
        // project.json is restored before 不保存 so the meta can be read; it still holds only the
        // audio layer.
        json.delete(); json.writeText(saved)
        tap("不保存")
        compose.onNodeWithText("图层列表").assertDoesNotExist()
        assertEquals(1, meta(p).getJSONArray("layers").length())
        // the audio layer is neither on the canvas nor in the panel
        tap("图层")
        compose.onNodeWithTag("layer-0").assertDoesNotExist()
        // With nothing changed, 关闭 leaves at once without the save prompt.
        tap("关闭")
        compose.onNodeWithText("不保存").assertDoesNotExist()
        compose.onNodeWithText("图层列表").assertDoesNotExist()
        tap("图层")
        tap("图层列表")
        // The empty-list text shows because the audio layer is left out of the panel.
        compose.onNodeWithText("还没有图层").assertExists()
    }

    @Test
    fun drawLayersTo_skipsHiddenAndOutOfRangeLayers_dropsRemovedStrokes() {
        // A brush layer with one white stroke across the width at height y; end -1 is the default,
        // and as the shown layer proves, it still draws at frame 1.
        fun line(id: String, y: Float, visible: Boolean = true, start: Int = 0, end: Int = -1) =
            LayerInfo(id, "brush", "", 0f, 0f, startFrame = start, endFrame = end, visible = visible,
                strokes = mutableListOf(BrushStroke("#FFFFFF", 0.05f, false, mutableListOf(0.1f to y, 0.9f to y))))
        val layers = listOf(line("shown", 0.2f), line("hidden", 0.4f, visible = false), line("ended", 0.6f, end = 0), line("later", 0.8f, start = 2))
        // At frame 1, hidden is invisible, ended stops at frame 0 and later starts at frame 2, so
        // only shown is drawn.
        val out = renderFrameWithLayers(ctx(), solid(Color.BLACK), "none", layers, 1)
        // Each line is read at x 160 and at row y times 180, so 0.2 reads row 36.
        assertEquals(listOf(Color.WHITE, Color.BLACK, Color.BLACK, Color.BLACK), listOf(0.2f, 0.4f, 0.6f, 0.8f).map { out.getPixel(160, (it * 180).toInt()) })
        // a stroke taken away (undo) is gone from the next render at the same size
        layers[0].strokes.clear()
        // Same size and row 36 as the first line, now with its stroke list emptied.
        assertEquals(Color.BLACK, renderFrameWithLayers(ctx(), solid(Color.BLACK), "none", layers, 1).getPixel(160, 36))
    }
}
