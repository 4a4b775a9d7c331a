package com.ixvanor.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixvanor.app.stubs.CameraDevice
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under its host (README): MainActivity from the launcher intent, as a device
 * starts it, with screenshots of what it shows written to target/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        addExternalStorage()
        loadNativeGraphics()
        val intent = ctx().packageManager.getLaunchIntentForPackage(ctx().packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        advance(compose, 1_500)
        screenshot(activity.window.decorView, "start-1-splash.png")
        advance(compose, 2_500)
        screenshot(activity.window.decorView, "start-2-consent.png", ShadowDialog.getLatestDialog()?.window?.decorView)
        // agree, create a project and shoot two frames from the stand-in camera's test pattern
        compose.onNodeWithText("同意并继续").performClick()
        compose.onNodeWithText("新建项目").performClick()
        compose.onNodeWithText("创建").performClick()
        advance(compose, 300)
        compose.onNodeWithText("项目 1").performClick()
        eventually(compose) { check(CameraDevice.deliver(CameraDevice.pattern(0))) }
        for (step in 1..2) {
            compose.onNodeWithTag("record").performClick()
            CameraDevice.deliver(CameraDevice.pattern(step))
            advance(compose, 300)
        }
        screenshot(activity.window.decorView, "start-3-shoot.png")
        println("start: screenshots in target/start-1-splash.png, start-2-consent.png, start-3-shoot.png")
    }
}
