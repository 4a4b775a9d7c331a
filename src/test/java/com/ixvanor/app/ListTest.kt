/*
 * Robolectric tests of the project list and its side pages, checked against project.json, the
 * files on disk and the latest toast. Swiping a card left reveals its actions, and the migration
 * tests flip the all-files-access app op to decide whether a move to the public folder can
 * succeed. The sidebar tests cover the about and legal pages and an update check served by the
 * UpdateSite stub. The import tests bring a project in from a picked ZIP or over the LAN from
 * LanFileServer and a share beacon, after setting ixvanor.* system properties to loopback
 * addresses.
 */
package com.ixvanor.app

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.ixvanor.app.stubs.UpdateSite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ListTest {
    @get:Rule val compose = createEmptyComposeRule()


    /**
     * Clicks a node by its text, then advances the clock 300 ms before the next check.
     */
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); advance(compose, 300) }
    /**
     * A card is the clickable node whose text includes the project's name.
     */
    private fun card(name: String) = compose.onNode(hasClickAction() and hasText(name))
    /**
     * Swiping a card left is what reveals its action buttons.
     */
    private fun swipeOpen(name: String) {
        eventually(compose) { card(name).assertExists() }
        card(name).performTouchInput { swipeLeft() }
        advance(compose, 300)
    }
    /**
     * Clicks the clickable node beside the page title, which is the back control in its header.
     */
    private fun back(title: String) {
        compose.onNode(hasClickAction() and hasAnySibling(hasText(title))).performClick(); advance(compose, 100)
    }
    /**
     * Binds port 0 to get a free port, then closes it, so nothing listens there and any connection
     * to it fails.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun card_swipeShowsActions_swipeBackHides_tapOpens() {
        makeProject("卡片", 1)
        launch(compose)
        swipeOpen("卡片")
        listOf("重命名", "导出", "迁移", "删除").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        // the card now sticks out on the left: drag it back from its visible part
        card("卡片").performTouchInput { swipeRight(startX = centerX, endX = centerX + 260f) }
        advance(compose, 300)
        compose.onNodeWithText("重命名").assertDoesNotExist()
        // Once the card is closed again, its storage label shows.
        compose.onNodeWithText("内部存储").assertIsDisplayed()
        card("卡片").performClick()
        advance(compose, 300)
        // Tapping the card opens the project, which removes the list title 项目管理.
        compose.onNodeWithText("项目管理").assertDoesNotExist()
    }

    @Test
    fun rename_savesNewName() {
        val p = makeProject("旧名", 1)
        launch(compose)
        swipeOpen("旧名")
        click("重命名")
        val field = compose.onNode(hasSetTextAction())
        // The rename field is labelled 项目名称 and starts out holding the current name.
        field.assert(hasText("项目名称") and hasText("旧名"))
        field.performTextClearance()
        field.performTextInput("新名")
        click("保存")
        card("新名").assertIsDisplayed()
        assertEquals("新名", meta(p).getString("name"))
    }

    @Test
    fun delete_cancelKeeps_confirmRemoves() {
        val p = makeProject("要删的", 2)
        launch(compose)
        swipeOpen("要删的")
        click("删除")
        compose.onNodeWithText("删除项目").assertIsDisplayed()
        click("取消")
        assertTrue(projectDir(ctx(), p.id).exists())
        swipeOpen("要删的")
        click("删除")
        // The card's action and the dialog's confirm button both read 删除; the dialog's button is
        // the last one.
        compose.onAllNodesWithText("删除").onLast().performClick()
        advance(compose, 300)
        assertFalse(projectDir(ctx(), p.id).exists())
        // Deleting the only project leaves the empty-list message.
        compose.onNodeWithText("还没有项目，点「新建项目」开始拍摄").assertIsDisplayed()
    }

    @Test
    fun moveStorage_failsWithoutAllFilesAccess_thenMovesToPublic() {
        val p = makeProject("搬家", 2)
        val appOps = ctx().getSystemService(AppOpsManager::class.java)
        val op = "android:manage_external_storage"
        // With all-files access denied, moving to the public folder fails and project.json still
        // says internal.
        shadowOf(appOps).setMode(op, ctx().applicationInfo.uid, ctx().packageName, AppOpsManager.MODE_IGNORED)
        launch(compose)
        swipeOpen("搬家")
        click("迁移")
        compose.onNodeWithText("迁移存储位置").assertIsDisplayed()
        click("开始迁移")
        eventually(compose) { assertEquals("迁移失败：目标位置已有同名项目或未授权，请检查后重试", ShadowToast.getTextOfLatestToast()) }
        assertEquals("internal", meta(p).getString("storage"))

        // Once access is allowed, the same move copies the frames to the public root and removes
        // the internal folder.
        shadowOf(appOps).setMode(op, ctx().applicationInfo.uid, ctx().packageName, AppOpsManager.MODE_ALLOWED)
        swipeOpen("搬家")
        click("迁移")
        click("开始迁移")
        eventually(compose) { assertEquals("已迁移到公共目录", ShadowToast.getTextOfLatestToast()) }
        compose.onNodeWithText("公共目录").assertIsDisplayed()
        assertTrue(File(publicProjectsRoot(), "${p.id}/frame_0001.jpg").isFile)
        assertFalse(File(internalProjectsRoot(ctx()), p.id).exists())
        assertEquals("public", meta(p).getString("storage"))
    }

    @Test
    fun moveStorage_goesByTheFolder_notTheStorageField() {
        addExternalStorage()
        shadowOf(ctx().getSystemService(AppOpsManager::class.java)).setMode("android:manage_external_storage",
            ctx().applicationInfo.uid, ctx().packageName, AppOpsManager.MODE_ALLOWED)
        val p = createProject(ctx(), "标错", storage = "public")!!   // written under the internal root
        val internal = File(internalProjectsRoot(ctx()), p.id)
        // Migration goes by where the folder is: asked to move to internal, a project already
        // there stays put and true is returned, whatever project.json says.
        assertTrue(migrateProjectStorage(ctx(), p.id, "internal"))  // already there: kept as it is
        assertTrue(File(internal, "project.json").isFile)
        // Moving to public then finds the project under the internal root and moves it.
        assertTrue(migrateProjectStorage(ctx(), p.id, "public"))
        assertTrue(File(publicProjectsRoot(), "${p.id}/project.json").isFile)
        assertFalse(internal.exists())
    }

    @Test
    fun sidebar_opensAboutAndLegalPages_eachReturns() {
        launch(compose)
        compose.onNodeWithContentDescription("侧边栏").performClick()
        advance(compose, 100)
        click("关于我们")
        // The about page shows version code 1; the update test below serves 2 and then 1.
        compose.onNodeWithText("版本 v1.0（1）").assertIsDisplayed()
        back("关于我们")
        // Each legal page replaces the sidebar entries, and its back control returns to them so
        // the next title can be clicked.
        for (title in listOf("用户协议", "隐私政策")) {
            click(title)
            compose.onNodeWithText("关于我们").assertDoesNotExist()
            back(title)
        }
        compose.onNodeWithContentDescription("收起侧边栏").performClick()
        advance(compose, 100)
        compose.onNodeWithText("关于我们").assertDoesNotExist()
        compose.onNodeWithText("项目管理").assertIsDisplayed()
    }

    @Test
    fun updatePage_newVersion_latest_unreachable() {
        val dir = File(ctx().cacheDir, "site").apply { mkdirs() }
        val json = File(dir, "version.json")
        // versionCode 2 is above the app's 1, so the page offers v1.1 with its note and an update
        // button.
        json.writeText("""{"versionCode":2,"versionName":"1.1","note":"新增导入","url":"http://127.0.0.1/a.apk"}""")
        val site = UpdateSite(dir)
        System.setProperty("ixvanor.site", site.base)
        launch(compose)
        compose.onNodeWithContentDescription("侧边栏").performClick()
        advance(compose, 100)
        click("版本升级")
        eventually(compose) { compose.onNodeWithText("发现新版本 v1.1").assertIsDisplayed() }
        compose.onNodeWithText("新增导入").assertIsDisplayed()
        compose.onNodeWithText("立即更新").assertIsDisplayed()

        // Rewritten to versionCode 1, equal to the app's, the same check reports the latest
        // version.
        json.writeText("""{"versionCode":1,"versionName":"1.0"}""")
        click("重新检查")
        eventually(compose) { compose.onNodeWithText("已是最新版本").assertIsDisplayed() }
        site.stop()

        // After the site stops, the property points at a port with no listener, so the check
        // cannot connect.
        System.setProperty("ixvanor.site", "http://127.0.0.1:${closedPort()}")
        click("重新检查")
        eventually(compose) { compose.onNodeWithText("无法连接更新服务器").assertIsDisplayed() }
    }

    @Test
    fun importZip_ofAFolder_fromPicker_keepsFramesThumbsLayersAssets_storedInternal() {
        // The source is marked public so the test can see the import reset it to internal.
        val src = makeProject("原项目", 2).copy(storage = "public")
        val srcDir = projectDir(ctx(), src.id)
        File(srcDir, "assets").mkdirs()
        File(srcDir, "assets/pic.png").writeBytes(byteArrayOf(1, 2, 3))
        src.layers.add(LayerInfo("L1", "image", "assets/pic.png", 0.5f, 0.5f))
        src.layers.add(LayerInfo("L2", "text", "你好", 0.5f, 0.5f))
        saveProjectMeta(ctx(), src)
        // the project's files inside one folder, as zipping the folder on a computer makes it
        val zip = File(ctx().cacheDir, "share.zip")
        // Every entry sits under a MyFilm/ folder with forward slashes, so the import has to look
        // inside one top-level folder.
        ZipOutputStream(zip.outputStream()).use { z ->
            srcDir.walkTopDown().filter { it.isFile }.forEach { f ->
                z.putNextEntry(ZipEntry("MyFilm/" + f.relativeTo(srcDir).invariantSeparatorsPath)); f.inputStream().use { it.copyTo(z) }
            }
        }
        // Deleting the source leaves the imported project as the only one listed.
        deleteProjectDir(ctx(), src.id)

        val activity = launch(compose)
        click("导入")
        compose.onNodeWithText("新名称（可选）").performTextInput("导入版")
        click("选择 ZIP 文件")
        // The picker is asked for GET_CONTENT with the application/zip type, and the ZIP's file
        // URI is returned to it.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals("application/zip", started.intent.type)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        // The typed optional name replaces the project's own, and the frame count comes from the
        // ZIP.
        eventually(compose) { compose.onNodeWithText("已导入「导入版」，共 2 帧").assertExists() }
        compose.onNode(hasText("导入版") and hasText("2 帧")).assertExists()
        click("取消") // closes the dialog and its beacon listener

        val p = listProjects(ctx()).single()
        val dir = projectDir(ctx(), p.id)
        assertTrue((0 until 2).all { File(dir, frameName(it)).length() > 0 && File(dir, thumbName(it)).isFile })
        // The 3-byte asset is copied unchanged.
        assertEquals(3, File(dir, "assets/pic.png").length())
        assertEquals(listOf("image" to "assets/pic.png", "text" to "你好"), p.layers.map { it.type to it.content })
        // its files are in internal storage, and so says its project.json
        assertEquals("internal", meta(p).getString("storage"))
        compose.onNodeWithText("公共目录").assertDoesNotExist()
    }

    @Test
    fun receiveOverLan_fromLanFileServer() {
        // The local IP is set to loopback, and the dialog then shows it after 本机 IP.
        System.setProperty("ixvanor.lanIp", "127.0.0.1")
        val src = makeProject("发送方", 3)
        // The server shares the source project's folder under its name and listens on server.port.
        val server = LanFileServer(projectDir(ctx(), src.id), src.name).apply { start() }
        try {
            launch(compose)
            click("导入")
            compose.onNodeWithText("本机 IP", substring = true).assertExists()
            compose.onNodeWithText("发送方地址").performTextInput("http://127.0.0.1:${server.port}")
            // The list's import button and the dialog's both read 导入; the dialog's button is the
            // last one.
            compose.onAllNodesWithText("导入").onLast().performClick()
            eventually(compose) { compose.onNodeWithText("已导入「发送方」，共 3 帧").assertExists() }
            click("取消")
        } finally { server.stop() }
        // The received project is the folder other than the sender's, and it holds all 3 frame
        // files.
        val dirs = internalProjectsRoot(ctx()).listFiles()!!.filter { it.name != src.id }
        assertEquals(3, dirs.single().listFiles()!!.count { it.name.startsWith("frame_") })
    }

    @Test
    fun beaconSenderFillsAddress_badAddressesShowErrors() {
        System.setProperty("ixvanor.lanIp", "127.0.0.1")
        System.setProperty("ixvanor.broadcast", "127.0.0.1")
        launch(compose)
        click("导入")
        // A beacon announcing an address, a name and a frame count of 5; the broadcast property is
        // loopback, so the dialog hears it.
        val beacon = startShareBeacon("http://127.0.0.1:37003", "邻居的动画", 5, "u-1")
        try {
            eventually(compose) { compose.onNodeWithText("邻居的动画 · 5 帧").assertExists() }
        } finally { beacon.stop() }
        // Choosing the announced entry fills the sender address field.
        compose.onNodeWithText("邻居的动画 · 5 帧").performScrollTo().performClick()
        val field = compose.onNodeWithText("发送方地址")
        field.assert(hasText("http://127.0.0.1:37003"))

        field.performTextClearance()
        field.performTextInput("192.168.1.13:37003")
        compose.onAllNodesWithText("导入").onLast().performClick()
        eventually(compose) { compose.onNodeWithText("地址需以 http:// 开头（如 http://192.168.1.13:37003）").assertExists() }

        field.performTextClearance()
        // A well-formed address with nothing listening gives the connection error.
        field.performTextInput("http://127.0.0.1:${closedPort()}")
        compose.onAllNodesWithText("导入").onLast().performClick()
        eventually(compose) { compose.onNodeWithText("无法连接：检查 IP/端口（需与发送方同一 WiFi）").assertExists() }
        click("取消")
    }
}
