/*
 * Gates first use behind a consent dialog and supplies the in-app legal, about and update screens.
 * LegalGate keeps a consent flag in the "legal" preferences. Until that flag is true, it shows
 * either the consent dialog or a WebPage for the chosen document, and closing the page returns to
 * the dialog. WebPage and AboutPage share createAppWebView and WebLoadingPlaceholder: each waits
 * two frames, then builds a WebView for a site page that falls back to a bundled asset on a load
 * error. UpdatePage runs checkUpdateResult on an IO coroutine and renders the encoded string it
 * returns.
 */
package com.ixvanor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import com.ixvanor.app.ui.theme.BrandOrange

// ========== 同意弹窗 ==========
@Composable
fun LegalGate(activity: Activity) {
    // The flag is read into Compose state once, on first composition. On consent the preference
    // and the state are written together, so the dialog is gone now and on later launches.
    val prefs = activity.getSharedPreferences("legal", Context.MODE_PRIVATE)
    var agreed by remember { mutableStateOf(prefs.getBoolean("agreed", false)) }
    // Any value other than "privacy" opens the agreement, so only null brings the dialog back.
    var showPage by remember { mutableStateOf<String?>(null) } // "agreement" / "privacy" / null

    // Once agreed is true this composable emits nothing at all.
    if (!agreed) {
        if (showPage == null) {
            // onDismissRequest is empty, so back presses and outside taps cannot close the dialog.
            // The only ways out are agreeing, or declining, which shows a toast and then calls
            // exitApp.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(onClick = {
                        prefs.edit().putBoolean("agreed", true).apply()
                        agreed = true
                    }) { Text("同意并继续") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        Toast.makeText(activity, "需同意用户协议与隐私政策后才能使用", Toast.LENGTH_SHORT).show()
                        exitApp(activity)
                    }) { Text("不同意") }
                },
                title = { Text("用户协议与隐私政策", fontWeight = FontWeight.Bold) },
                text = {
                    Column(
                        Modifier.verticalScroll(rememberScrollState()).heightIn(max = 380.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text("感谢使用 IxvaNor（尚咖咖）定格动画！为保障您的权益，请在使用前仔细阅读以下内容。", fontSize = 13.sp)
                        Text("详情请点击查看：", fontSize = 13.sp, color = Color.Gray)
                        // Tapping either link sets showPage, which replaces the dialog with the
                        // full-screen WebPage on the next recomposition.
                        Text("《用户协议》", color = BrandOrange, fontSize = 13.sp, modifier = Modifier.clickable { showPage = "agreement" })
                        Text("《隐私政策》", color = BrandOrange, fontSize = 13.sp, modifier = Modifier.clickable { showPage = "privacy" })
                        Spacer(Modifier.height(4.dp))
                        Text("权限及信息概览：", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text("相机权限：拍摄照片生成动画帧；", fontSize = 12.sp)
                        Text("相册/媒体权限：读取您主动选择的图片、视频、音乐作为素材；导出的视频保存到相册；", fontSize = 12.sp)
                        Text("麦克风权限：仅在您点「录旁白」时录制人声；录音只保存在本机项目目录，不上传、不用于其他用途；", fontSize = 12.sp)
                        Text("位置/附近设备权限：仅用于「内网共享」判断是否同一 WiFi，拒绝也能正常拍摄；", fontSize = 12.sp)
                        Text("网络权限：局域网内项目共享传输与版本更新检查，不上传任何个人信息；", fontSize = 12.sp)
                    }
                }
            )
        } else {
            // title, url and localFile come from the same test, so they always describe one
            // document. For example, showPage = "privacy" gives the privacy title, the remote
            // privacy page and app_privacy.html.
            val title = if (showPage == "privacy") "隐私政策" else "用户协议"
            val url = if (showPage == "privacy")
                "https://www.app-site.example/app_privacy.html"
            else
                "https://www.app-site.example/app_agreement.html"
            val localFile = if (showPage == "privacy") "app_privacy.html" else "app_agreement.html"
            // onBack clears showPage while agreed is still false, so the consent dialog reappears.
            WebPage(title, url, localFile) { showPage = null }
        }
    }
}

// 退出本 App：同时结束 Activity + 杀进程
private fun exitApp(activity: Activity) {
    // The task is removed from recents, then the current process is killed, so no later code in
    // this process runs.
    activity.finishAndRemoveTask()
    android.os.Process.killProcess(android.os.Process.myPid())
}

// ========== WebView 公用 ==========
private fun createAppWebView(context: Context, url: String, localAsset: String): WebView {
    // Both callers pass the application context here, not the Activity.
    val web = WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        setBackgroundColor(android.graphics.Color.WHITE)
        // Only the older onReceivedError overload is overridden. On any error it reports, the view
        // reloads the bundled asset of the given name, so that file must exist in the app's
        // assets.
        webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // 加载出错时，改为加载 assets 中的本地页面
                view?.loadUrl("file:///android_asset/$localAsset")
            }
        }
        // Loading starts at creation, before the view is attached to any layout.
        loadUrl(url)
    }
    return web
}

// 子页占位：WebView 创建前显示的加载提示
@Composable
private fun WebLoadingPlaceholder(modifier: Modifier = Modifier) {
    // The caller passes in the weight modifier, so the placeholder fills the same space the
    // WebView takes later.
    Column(
        modifier.fillMaxWidth().background(Color.White),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(26.dp),
            color = BrandOrange,
            strokeWidth = 3.dp
        )
        Spacer(Modifier.height(10.dp))
        Text("正在加载页面…", color = Color.Gray, fontSize = 14.sp)
    }
}

/**
 * The WebView is kept in remembered state and LaunchedEffect(Unit) runs only once, so
 * recompositions reuse the same view instead of rebuilding it.
 */
@Composable
fun WebPage(title: String, url: String, localAsset: String, onBack: () -> Unit) {
    // 等待两帧后再创建 WebView，创建前显示加载占位
    var webView by remember { mutableStateOf<WebView?>(null) }
    val context = LocalContext.current
    // Suspending for two frames lets the header and the placeholder draw before the WebView is
    // constructed on the main thread.
    LaunchedEffect(Unit) {
        withFrameNanos { } // 第 1 帧
        withFrameNanos { } // 第 2 帧
        webView = createAppWebView(context.applicationContext, url, localAsset)
    }
    // The empty pointerInput takes every tap on the page, so none reaches the screen beneath it.
    Column(Modifier.fillMaxSize().background(Color.White).pointerInput(Unit) { }.statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().background(BrandOrange).padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, null, tint = Color.White) }
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // The value is copied to a local val so the null check smart-casts; a delegated state
        // property cannot be smart-cast.
        val wv = webView
        if (wv != null) {
            // factory returns the view that already exists, so AndroidView does not construct one,
            // and weight(1f) gives it all the height below the header.
            AndroidView(factory = { wv }, modifier = Modifier.fillMaxWidth().weight(1f))
        } else {
            WebLoadingPlaceholder(Modifier.weight(1f))
        }
    }
}

// ========== 版本更新检查 ==========
internal val UPDATE_URL: String get() = "$SITE_BASE/version.json"
/**
 * AboutPage and UPDATE_URL build their URLs from this base; the system property ixvanor.site overrides it.
 */
internal val SITE_BASE: String get() = System.getProperty("ixvanor.site", "https://www.app-site.example")

// 拉取 version.json 与当前 versionCode（1）比较；返回 "new:版本名|说明|下载地址"、"latest" 或出错时的 "fail"
internal suspend fun checkUpdateResult(): String {
    // Every failure lands in the outer catch and yields "fail": a non-200 status, a timeout,
    // malformed JSON or a network exception.
    return try {
        val url = URL(UPDATE_URL)
        val conn = url.openConnection() as HttpURLConnection
        // Connecting and each read give up after 8000 ms.
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        conn.requestMethod = "GET"
        try {
            if (conn.responseCode != 200) throw IllegalStateException("http ${conn.responseCode}")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val j = JSONObject(body)
            // A missing versionCode becomes 0 and reads as latest. The literal 1 is the current
            // build's code, shown as v1.0（1） on both pages. For example, versionCode 2 with
            // versionName "1.1" produces "new:1.1|<note>|<url>".
            val latest = j.optInt("versionCode", 0)
            // UpdatePage takes the version before the first | and the url after the last, so the
            // field order version, note, url must stay the same.
            if (latest > 1) "new:${j.optString("versionName","")}|${j.optString("note","")}|${j.optString("url","")}"
            else "latest"
        } finally {
            // This runs whether parsing succeeded or threw, and it releases the connection before
            // the outer catch maps any error.
            conn.disconnect()
        }
    } catch (e: Throwable) { "fail" }
}

/**
 * Uses the same two-frame deferred WebView as WebPage, fixed to the about page and its bundled
 * copy, with a version line between the header and the content.
 */
@Composable
fun AboutPage(onBack: () -> Unit) {
    // 等待两帧后再创建 WebView，创建前显示加载占位
    var webView by remember { mutableStateOf<WebView?>(null) }
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        withFrameNanos { } // 第 1 帧
        withFrameNanos { } // 第 2 帧
        webView = createAppWebView(context.applicationContext, "$SITE_BASE/app_about_android.html", "app_about_android.html")
    }
    Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().background(BrandOrange).padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, null, tint = Color.White) }
            Text("关于我们", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // This version text is hard-coded and has to stay in step with the literal 1 in
        // checkUpdateResult.
        Text("版本 v1.0（1）",
            color = Color(0xFF9E9E9E), fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp))
        val wv = webView
        if (wv != null) {
            AndroidView(factory = { wv }, modifier = Modifier.fillMaxWidth().weight(1f))
        } else {
            WebLoadingPlaceholder(Modifier.weight(1f))
        }
    }
}

@Composable
fun UpdatePage(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // checking drives the spinner and disables the retry button, while result holds the raw string
    // from checkUpdateResult.
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) } // null=未检查/latest/new:.../fail
    var lastChecked by remember { mutableStateOf("") }

    // 正在检查时忽略；否则在 IO 线程检查，结果回到主线程更新状态
    fun doCheck() {
        // doCheck is only called from the effect and from the click handler, both on the main
        // thread. Testing and setting checking there therefore keeps at most one check in flight.
        if (checking) return
        checking = true
        // Clearing the result hides the previous outcome while the new check runs.
        result = null
        scope.launch(Dispatchers.IO) {
            // checkUpdateResult turns every failure into a string, so each completed check reaches
            // the Main block that resets checking.
            val checked = checkUpdateResult()
            // The state is written back on Main. lastChecked uses the device locale as
            // year-month-day hour:minute.
            withContext(Dispatchers.Main) { checking = false; result = checked; lastChecked = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(System.currentTimeMillis()) }
        }
    }

    // With the Unit key, the automatic check runs once each time the page is entered.
    LaunchedEffect(Unit) {
        // 进入页面即检查一次
        doCheck()
    }

    Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().background(BrandOrange).padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, null, tint = Color.White) }
            Text("版本升级", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text("当前版本", color = Color.Gray, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            Text("v1.0（1）",
                color = Color(0xFF211A16), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(24.dp))

            // The order of branches matters: checking wins over any result. Anything that is not
            // null, not "new:..." and not "latest", meaning "fail", falls to the error branch.
            val r = result
            if (checking) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = BrandOrange, strokeWidth = 3.dp)
                Spacer(Modifier.height(12.dp))
                Text("正在检查更新…", color = Color.Gray, fontSize = 14.sp)
            } else if (r == null) {
                Text("准备检查…", color = Color.Gray, fontSize = 14.sp)
            } else if (r.startsWith("new:")) {
                // The version ends at the first | and the link starts after the last, so a note
                // may hold | itself. Missing parts are blank. For example, "new:1.1||" gives
                // version 1.1, a blank note replaced by the default text, and a blank link that
                // triggers the toast.
                val parts = r.removePrefix("new:")
                val ver = parts.substringBefore("|")
                val note = parts.substringAfter("|", "").substringBeforeLast("|")
                val dl = parts.substringAfter("|", "").substringAfterLast("|", "")
                Text("发现新版本 v$ver", color = BrandOrange, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(note.ifBlank { "修复问题并优化体验，建议更新。" }, color = Color(0xFF4A3F3A), fontSize = 13.sp,
                    textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                Button(onClick = {
                    if (dl.isNotBlank()) {
                        // runCatching swallows the exception thrown when no app can open the link,
                        // so the tap then does nothing.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dl))) }
                    } else Toast.makeText(context, "下载地址待配置，请稍后再试", Toast.LENGTH_SHORT).show()
                }) { Text("立即更新") }
            } else if (r == "latest") {
                Text("已是最新版本", color = Color(0xFF2E7D32), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("当前 v1.0 已是最新", color = Color.Gray, fontSize = 13.sp)
            } else {
                Text("无法连接更新服务器", color = Color(0xFFC62828), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("请检查网络后重试", color = Color.Gray, fontSize = 13.sp)
            }

            // The timestamp is hidden during a check and stays empty until the first check
            // finishes.
            if (lastChecked.isNotBlank() && !checking) {
                Spacer(Modifier.height(14.dp))
                Text("上次检查：$lastChecked", color = Color(0xFF9E9E9E), fontSize = 12.sp)
            }
            Spacer(Modifier.height(20.dp))
            // The button is disabled while a check runs, which backs up the guard inside doCheck.
            TextButton(onClick = { doCheck() }, enabled = !checking) { Text(if (checking) "检查中…" else "重新检查") }
            Spacer(Modifier.height(24.dp))
        }
    }
}
