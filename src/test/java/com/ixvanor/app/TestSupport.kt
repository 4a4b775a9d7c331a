package com.ixvanor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

fun ctx(): Context = ApplicationProvider.getApplicationContext()

/** Starts MainActivity from its launcher intent, lets the splash run out and, if agree, consents in the dialog as a user does. */
fun launch(compose: ComposeTestRule, agree: Boolean = true): MainActivity {
    addExternalStorage()
    loadNativeGraphics()
    val intent = ctx().packageManager.getLaunchIntentForPackage(ctx().packageName)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    advance(compose, 3_500)
    if (agree) { compose.onNodeWithText("同意并继续").performClick(); advance(compose, 100) }
    // the list loads off the main thread: wait until every project on disk shows
    eventually(compose) { listProjects(ctx()).forEach { compose.onAllNodesWithText(it.name).onFirst().assertExists() } }
    return activity
}

/**
 * Loads the host's native graphics on the test thread. Loaded first on a background thread (the
 * list's thumbnail decodes), it can abort the JVM ("JniConstants: Class not found").
 */
fun loadNativeGraphics() { Canvas(solid(0, 4, 4)).drawLine(0f, 0f, 4f, 4f, Paint()) }

fun advance(compose: ComposeTestRule, ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    compose.mainClock.advanceTimeBy(ms)
    compose.waitForIdle()
}

/** Runs fn until it stops throwing (work on other threads) or the wall-clock time runs out, advancing the clocks between tries. */
fun <T> eventually(compose: ComposeTestRule, seconds: Long = 60, fn: () -> T): T {
    val end = System.nanoTime() + seconds * 1_000_000_000
    while (System.nanoTime() < end) { runCatching { return fn() }; Thread.sleep(20); advance(compose, 100) }
    return fn()
}

/** A solid-colour JPEG frame of the given size. */
fun solid(color: Int, w: Int = 320, h: Int = 180): Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

/** A project on disk with n frames (and thumbnails) of distinct colours. */
fun makeProject(name: String, n: Int, orientation: String = "landscape"): ProjectInfo {
    addExternalStorage()
    val p = createProject(ctx(), name, orientation)!!
    val colors = intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt(), 0xFFFFFF00.toInt(), 0xFF00FFFF.toInt())
    repeat(n) { i ->
        saveFrameBitmap(ctx(), p.id, i, solid(colors[i % colors.size]))
        File(projectDir(ctx(), p.id), thumbName(i)).outputStream().use { solid(colors[i % colors.size], 160, 90).compress(Bitmap.CompressFormat.JPEG, 85, it) }
    }
    p.frameCount = n
    saveProjectMeta(ctx(), p)
    Thread.sleep(2) // createdAt / id stay distinct between projects
    return p
}

fun meta(p: ProjectInfo): org.json.JSONObject = org.json.JSONObject(File(projectDir(ctx(), p.id), "project.json").readText())

/** Draws a window's views into a PNG under target/. */
fun screenshot(decor: View, name: String, dialog: View? = null) {
    val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    decor.draw(c)
    if (dialog != null) {
        c.drawARGB(0x80, 0, 0, 0)
        c.translate((decor.width - dialog.width) / 2f, (decor.height - dialog.height) / 2f)
        dialog.draw(c)
    }
    File("target").mkdirs()
    File("target", name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** The host's shared storage: Robolectric has no external volume until one is added. */
fun addExternalStorage() { org.robolectric.shadows.ShadowEnvironment.addExternalDir("external0") }
