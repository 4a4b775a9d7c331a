/*
 * Robolectric UI tests of start-up and the project list drive MainActivity through the Compose
 * rule and move time forward with advance. The first test follows launch: the camera request, the
 * splash logo, the consent dialog with its agreement page, and the agreement remembered on the
 * next start. The second checks that declining finishes the activity. The third checks list order
 * and one entry per uuid, creating a project, opening one with its orientation, and the double
 * back press that exits.
 */
package com.ixvanor.app

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics mode lets the activity draw with real bitmaps under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * An empty rule starts no activity; each test launches MainActivity and the rule finds its
     * Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch_asksCamera_splash_consentGate() {
        addExternalStorage()
        loadNativeGraphics()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Setup alone has requested exactly one permission: the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        advance(compose, 1_000)
        compose.onNodeWithContentDescription("IxvaNor Logo").assertIsDisplayed()
        advance(compose, 2_500)
        // The logo is up at 1 s and gone by 3.5 s.
        compose.onNodeWithContentDescription("IxvaNor Logo").assertDoesNotExist()
        // the agreement page replaces the dialog; its back arrow brings the dialog back
        compose.onNodeWithText("《用户协议》").performClick()
        advance(compose, 100)
        compose.onNodeWithText("同意并继续").assertDoesNotExist()
        compose.onNodeWithText("用户协议").assertIsDisplayed()
        // the page takes the taps meant for the list beneath it
        compose.onNodeWithText("新建项目").performClick()
        compose.onNodeWithText("导入").performClick()
        advance(compose, 100)
        // Neither the new-project dialog's 创建 nor the import dialog's 选择 ZIP 文件 appeared.
        compose.onNodeWithText("创建").assertDoesNotExist()
        compose.onNodeWithText("选择 ZIP 文件").assertDoesNotExist()
        // The back arrow is matched as the clickable sibling of the page title.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("用户协议"))).performClick()
        advance(compose, 100)
        compose.onNodeWithText("同意并继续").performClick()
        advance(compose, 100)
        compose.onNodeWithText("同意并继续").assertDoesNotExist()
        // Agreeing stores agreed = true in the legal preferences.
        assertTrue(activity.getSharedPreferences("legal", Context.MODE_PRIVATE).getBoolean("agreed", false))
        compose.onNodeWithText("项目管理").assertIsDisplayed()
        // the next start remembers the agreement
        controller.pause().stop().destroy()
        launch(compose, agree = false)
        compose.onNodeWithText("同意并继续").assertDoesNotExist()
        compose.onNodeWithText("项目管理").assertIsDisplayed()
    }

    @Test
    fun consent_declineExits() {
        addExternalStorage()
        loadNativeGraphics()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // At 3.5 s the splash is over, so the consent dialog is showing.
        advance(compose, 3_500)
        compose.onNodeWithText("不同意").performClick()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun list_newestFirst_onePerUuid_create_open_back() {
        val old = makeProject("旧项目", 1)
        val new = makeProject("新项目", 2, orientation = "portrait")
        // a second copy of the old project (same uuid, higher migrateCount) is listed once
        val copy = old.copy(id = old.id + "c", name = "旧项目副本", migrateCount = 2, uuid = old.uuid.ifBlank { old.id })
        saveProjectMeta(ctx(), copy)
        val activity = launch(compose)
        // Each clickable node's texts are joined with a comma and a space. Keeping those that
        // contain 帧 leaves the project rows, newest first.
        val names = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } }
        assertEquals(listOf("新项目, 2 帧", "旧项目副本, 1 帧"), names.filter { it.contains("帧") })

        compose.onNodeWithText("新建项目").performClick()
        compose.onAllNodesWithText("新建项目")[1].assertIsDisplayed()
        compose.onNodeWithText("创建").performClick()
        advance(compose, 100)
        // The new project gets the default name 项目 3 and is written to storage.
        compose.onNodeWithText("项目 3").assertIsDisplayed()
        assertEquals(3, listProjects(ctx()).size)

        compose.onNodeWithText("新项目").performClick()
        advance(compose, 300)
        // The portrait project locks the activity to portrait. Returning to the list resets it to
        // unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // eventually waits for the frames to load before the frame labels 1 and 2 are checked.
        eventually(compose) { compose.onNodeWithText("2").assertIsDisplayed() }
        compose.onNodeWithText("1").assertIsDisplayed()
        activity.onBackPressedDispatcher.onBackPressed()
        advance(compose, 100)
        compose.onNodeWithText("项目管理").assertIsDisplayed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        // on the list: the first back only warns, a second within 2 s exits
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("连续按两次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
