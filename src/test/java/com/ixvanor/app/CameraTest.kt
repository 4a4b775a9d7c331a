/*
 * Robolectric tests of the camera side of the shoot screen. One records two solid frames from the
 * CameraDevice stub into an empty project, then checks the JPEG and thumbnail files, the frame
 * count, and which frame the onion view shows as the selection changes. Another feeds a rotated
 * frame into startFrameStream and checks the sizes its callback receives. The last calls the
 * tap-focus and pinch listeners directly against a proxy CameraControl that logs each call.
 */
package com.ixvanor.app

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixvanor.app.stubs.CameraDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.lang.reflect.Proxy

/**
 * Native graphics make bitmaps hold real pixels, so getPixel reads back the colours that were
 * drawn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    /**
     * An empty rule starts no activity itself; tests that need the UI call launch(compose), and
     * the rule also drives eventually and advance.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Walks the view tree depth first in child order, so the capture test can take the last two
     * ImageViews as the preview and the onion view.
     */
    private fun imageViews(v: View): List<ImageView> = when (v) {
        is ImageView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { imageViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The centre pixel the onion view shows, or null when it shows nothing. */
    private fun onionPixel(onion: ImageView): Int? =
        (onion.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }

    /**
     * Compares red, green and blue separately, each within 39, and ignores alpha; a null pixel is
     * never near. For blue against a JPEG-shifted 0xFF0A05E6 the differences are 10, 5 and 25, so
     * it passes.
     */
    private fun near(expected: Int, actual: Int?) = actual != null &&
        listOf(Color::red, Color::green, Color::blue).all { c -> Math.abs(c(expected) - c(actual)) < 40 }

    @Test
    fun capture_twoFrames_onionFollowsSelection_tapClears() {
        val p = makeProject("拍摄", 0)
        val activity = launch(compose)
        compose.onNodeWithText("拍摄").performClick()
        // Waits until frameAnalyzer is set, so the frames delivered below reach an analyzer.
        eventually(compose) { assertNotNull(frameAnalyzer) }
        for (color in intArrayOf(Color.RED, Color.BLUE)) {
            compose.onNodeWithTag("record").performClick()
            // Each record tap is followed by one delivered frame, so frame 0 is red and frame 1 is
            // blue; deliver must report that it took the frame.
            assertTrue(CameraDevice.deliver(solid(color, 640, 360)))
            advance(compose, 200)
        }
        val dir = projectDir(ctx(), p.id)
        for (i in 0..1) {
            // A JPEG file begins with FF D8, so byte 1 being 0xD8 shows that each frame was
            // written as JPEG.
            assertEquals(0xD8.toByte(), File(dir, frameName(i)).readBytes()[1])
            assertTrue(File(dir, thumbName(i)).length() > 0)
        }
        assertEquals(2, meta(p).getInt("frameCount"))
        compose.onNodeWithText("2").assertExists()

        val (preview, onion) = imageViews(activity.window.decorView).takeLast(2)
        assertTrue(near(Color.BLUE, onionPixel(onion)))          // no selection: the last frame
        // The label 1 is the first frame, the red one.
        compose.onNodeWithText("1").performClick()
        advance(compose, 100)
        assertTrue(near(Color.RED, onionPixel(onion)))           // the selected frame
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point 50 ms apart make a tap on the preview.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        advance(compose, 100)
        assertTrue(near(Color.BLUE, onionPixel(onion)))          // tap on the preview cleared it
        // the live preview shows the stream's frames
        CameraDevice.deliver(solid(Color.GREEN, 640, 360))
        advance(compose, 100)
        // 320, 180 is the centre of the 640 by 360 frame.
        assertTrue(near(Color.GREEN, (preview.drawable as BitmapDrawable).bitmap.getPixel(320, 180)))
    }

    @Test
    fun frameStream_sensorRotation_reportsTheUprightBitmapsSize() {
        loadNativeGraphics()
        stopFrameStream()   // no analyzer left from an earlier test
        frameStreamDisabled = false
        var got: List<Int>? = null
        startFrameStream(ctx(), CameraSelector.DEFAULT_BACK_CAMERA, onFrame = { b, _, w, h -> got = listOf(b.width, b.height, w, h) }, onCameraReady = {})
        try {
            eventually(compose) { assertNotNull(frameAnalyzer) }
            // The 640 by 360 frame turned by 90 degrees must come out as a 360 by 640 bitmap, and
            // the width and height passed with it must match the bitmap.
            assertTrue(CameraDevice.deliver(solid(Color.RED, 640, 360), rotationDegrees = 90))
            assertEquals(listOf(360, 640, 360, 640), got)
        } finally { stopFrameStream() }
    }

    @Test
    fun tapFocusAndPinch_reachCameraControl_onlyWhenSetAndEnabled() {
        val calls = mutableListOf<String>()
        // Every call on the proxy is logged as its method name plus =first argument and returns
        // null, so setZoomRatio(2.5f) logs setZoomRatio=2.5.
        val ctl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CameraControl::class.java)) { _, m, a ->
            calls += m.name + (a?.firstOrNull()?.let { "=$it" } ?: ""); null } as CameraControl
        val control = mutableStateOf<CameraControl?>(null)
        // Laid out at 200 by 100, so the tap at 100, 50 falls on its centre.
        val view = ImageView(ctx()).apply { layout(0, 0, 200, 100) }
        val focusOn = mutableStateOf(true)
        val tap = TapFocusListener(view, mutableIntStateOf(-1), mutableStateListOf(), arrayOf(null), mutableStateOf(false),
            0.4f, FrameHolder(), focusOn, control)
        val up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100f, 50f, 0)
        tap.onSingleTapUp(up)                       // no control yet: nothing
        control.value = ctl
        focusOn.value = false
        tap.onSingleTapUp(up)                       // tap focus off: nothing
        assertEquals(emptyList<String>(), calls)
        focusOn.value = true
        tap.onSingleTapUp(up)
        assertEquals("startFocusAndMetering", calls.single().substringBefore("="))

        val zoom = mutableFloatStateOf(2f)
        val pinch = ZoomScaleListener(control, zoom, mutableFloatStateOf(1f), mutableFloatStateOf(2.5f))
        // Overriding getScaleFactor fixes the factor at 1.5 without feeding any touch events.
        val detector = object : ScaleGestureDetector(ctx(), pinch) { override fun getScaleFactor() = 1.5f }
        assertTrue(pinch.onScale(detector))
        assertEquals("setZoomRatio=2.5", calls.last())  // 2 x 1.5 clamped to the camera's maximum
        assertEquals(2.5f, zoom.floatValue)
    }
}
