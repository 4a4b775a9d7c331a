/*
 * Shows a white splash screen that fades in a logo, and a root composable that picks between the
 * project list and the shooting screen from one saved project id. That id drives both the visible
 * screen and the activity's orientation lock. Back presses return to the list from a project, or
 * exit the app on a second press within two seconds on the list. A legal gate is drawn over the
 * active screen when an Activity is available.
 */
package com.ixvanor.app

import android.app.Activity
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.delay

@Composable
internal fun SplashScreen(onDone: () -> Unit) {
    // Alpha starts at 0, so the logo stays invisible until the fade begins.
    val splashAlpha = remember { Animatable(0f) }
    // Runs once when the splash enters composition: a 300 ms wait, a 400 ms fade and a 2300 ms
    // hold add up to 3000 ms before onDone.
    LaunchedEffect(Unit) {
        delay(300)
        splashAlpha.animateTo(1f, tween(400))
        delay(2_300) // ~3s total
        onDone()
    }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        val aspect = 1.9736842f
        // Takes the smaller of 72% of the width and the width that would make the logo 62% of the
        // height; on 400x800 dp that is 288 vs about 979, so 288 dp.
        val logoW = minOf(maxWidth * 0.72f, maxHeight * 0.62f * aspect)
        Image(
            painter = painterResource(R.drawable.logo_about),
            contentDescription = "IxvaNor Logo",
            modifier = Modifier
                .width(logoW)
                .aspectRatio(aspect)
                .graphicsLayer { alpha = splashAlpha.value }
        )
    }
}

/**
 * 顶层导航：null = 项目列表（首页），非 null = 该项目的拍摄页。
 *
 * 屏幕旋转按项目 orientation 锁定，统一由这里管理：
 * 进项目按项目方向锁、回项目列表恢复跟随。
 *
 * 返回键也统一在此处理：
 *  1. 拍摄页返回 = 回到项目列表。
 *  2. 目录页返回 = 两次退出 App：第一次只弹 Toast，2 秒内再按一次才退出。
 *  3. lastBackPress 存 remember，跨多次按键累积时间戳。 */
@Composable
internal fun AppRoot() {
    var currentProjectId by rememberSaveable { mutableStateOf<String?>(null) }
    // Null when the context is not an Activity; orientation changes, finishing the task and
    // LegalGate are then all skipped.
    val activity = LocalContext.current as? Activity
    val ctx = LocalContext.current

    // Keyed on the id, so it reruns on every enter and leave; a project that is not found falls
    // back to landscape.
    LaunchedEffect(currentProjectId) {
        val id = currentProjectId
        if (id != null) {
            val orientation = listProjects(ctx).firstOrNull { it.id == id }?.orientation ?: "landscape"
            activity?.requestedOrientation =
                if (orientation == "portrait")
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            // UNSPECIFIED hands rotation back to the system for the list.
            activity?.requestedOrientation =
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // 只服务目录页：两次退出需要同一个记住的时间戳跨重复调用累积。
    val lastBackPress = remember { mutableLongStateOf(0L) }
    BackHandler {
        Log.i("SMA", "BackHandler 触发, currentProjectId=$currentProjectId")
        if (currentProjectId != null) {
            currentProjectId = null // 回项目列表
        } else {
            val now = System.currentTimeMillis()
            // 2 秒内第二次按键才退出；第一次只弹 Toast 告知再按一次。
            if (now - lastBackPress.longValue < 2000) {
                // finishAndRemoveTask：退出并把应用从「最近任务」一并清除，
                // 随后 killProcess 强杀进程。
                activity?.finishAndRemoveTask()
                android.os.Process.killProcess(android.os.Process.myPid())
            } else {
                lastBackPress.longValue = now
                android.widget.Toast.makeText(ctx, "连续按两次退出", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
    if (currentProjectId == null) {
        ProjectListScreen(onEnterProject = {
            Log.i("SMA", "点击项目进入拍摄页 id=$it")
            currentProjectId = it
        })
    } else {
        // This branch runs only when the id is non-null, which is what the !! relies on.
        StopMotionShootScreen(projectId = currentProjectId!!, onBack = {
            Log.i("SMA", "拍摄页 onBack 被调用")
            currentProjectId = null
        })
    }
    if (activity != null) {
        // 法律声明拦截，覆盖在 AppRoot 之上。
        LegalGate(activity)
    }
}
