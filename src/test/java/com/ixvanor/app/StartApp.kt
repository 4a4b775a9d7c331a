package com.ixvanor.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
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
        val intent = ctx().packageManager.getLaunchIntentForPackage(ctx().packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        advance(compose, 1_500)
        screenshot(activity.window.decorView, "start-1-splash.png")
        advance(compose, 2_500)
        screenshot(activity.window.decorView, "start-2-consent.png", ShadowDialog.getLatestDialog()?.window?.decorView)
        println("start: screenshots in target/start-1-splash.png, target/start-2-consent.png")
    }
}
