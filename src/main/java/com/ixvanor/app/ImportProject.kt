/*
 * Imports a project into app storage from a local directory, from a ZIP opened through a content
 * URI, or from another device over HTTP. The ZIP and HTTP paths stage files in a temporary
 * directory under the cache directory, hand that directory to importProjectFromDir, and delete it
 * in a finally block whatever the outcome. importProjectFromDir checks the metadata and frames,
 * copies them into a new project directory and saves the metadata; on any failure it removes the
 * partial copy and returns null. The HTTP path instead throws for a bad address, an unreachable
 * host, unreadable metadata, a failed frame or cancellation. The two HTTP helpers turn every error
 * or non-200 status into null or false.
 */
package com.ixvanor.app

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile

/**
 * 从"本地导入"源导入一个完整项目。
 * srcDir 需含：project.json + 各帧文件（缩略图与 assets/ 目录可选）。
 * 校验通过才落盘；返回导入后的 ProjectInfo，失败返回 null。
 */
fun importProjectFromDir(ctx: Context, srcDir: File, newName: String? = null, onProgress: (Int, Int) -> Unit = { _, _ -> }): ProjectInfo? {
    val metaFile = File(srcDir, "project.json")
    if (!metaFile.exists() || !metaFile.isFile) return null
    // Unreadable or non-JSON metadata ends the import with null before anything is written.
    val o = runCatching { JSONObject(metaFile.readText()) }.getOrNull() ?: return null
    val fc = o.optInt("frameCount", 0)
    if (fc < 0) return null

    val newId = "p" + System.currentTimeMillis()
    val info = ProjectInfo(
        newId,
        newName ?: o.optString("name", "导入项目"),
        System.currentTimeMillis(),
        fc,
        o.optString("orientation", "landscape"),
        o.optBoolean("loopPlay", false),
        parseLayers(o),
        parseLabels(o),
        storage = "internal", // the files are always written to internal storage
        migrateCount = o.optInt("migrateCount", 1) + 1,
        uuid = o.optString("uuid", o.optString("id", newId)).ifBlank { newId },
        fps = o.optInt("fps", 24),
    )

    val dst = projectDir(ctx, newId)
    val res = runCatching {
        // Clears any leftover directory with the same id, so copyTo with overwrite = false does
        // not collide with old files.
        if (dst.exists()) dst.deleteRecursively()
        dst.mkdirs()
        for (i in 0 until fc) {
            val s = File(srcDir, frameName(i))
            // A zero-length frame counts as missing; the throw is caught below and rolls the copy
            // back.
            if (!s.exists() || s.length() <= 0) throw IllegalStateException("缺帧 ${frameName(i)}")
            s.copyTo(File(dst, frameName(i)), overwrite = false)
            onProgress(i + 1, fc)
        }
        for (i in 0 until fc) {
            val s = File(srcDir, thumbName(i))
            if (s.exists() && s.isFile) s.copyTo(File(dst, thumbName(i)), overwrite = false)
        }
        val assetsSrc = File(srcDir, "assets")
        if (assetsSrc.exists() && assetsSrc.isDirectory) {
            assetsSrc.copyRecursively(File(dst, "assets"), overwrite = false)
        }
        if (!saveProjectMeta(ctx, info)) throw IllegalStateException("写盘失败")
    }
    // Anything thrown inside the block, including from onProgress, deletes the new directory and
    // yields null.
    if (res.isFailure) { runCatching { dst.deleteRecursively() }; return null }
    return info
}

/**
 * 从 ZIP 包导入。
 * 把 ZIP 用 ZipFile 解压到临时目录（Zip Slip 防护），再委托 importProjectFromDir 按目录逻辑落盘。
 */
fun importProjectFromZip(ctx: Context, zipUri: Uri, newName: String? = null, onProgress: (Int, Int) -> Unit = { _, _ -> }): ProjectInfo? {
    val tmp = File(ctx.cacheDir, "import_tmp"); runCatching { tmp.deleteRecursively() }
    // mkdirs returns false when the directory already exists, so only a directory that truly
    // cannot be created aborts.
    if (!tmp.mkdirs() && !tmp.exists()) return null
    try {
        val zipFile = File(tmp, "package.zip")
        // Returning here still runs the finally block, so the temporary directory is removed.
        val input = ctx.contentResolver.openInputStream(zipUri) ?: return null
        input.use { inp -> zipFile.outputStream().use { inp.copyTo(it) } }
        if (zipFile.length() <= 0) return null

        val ex = File(tmp, "unzip"); ex.mkdirs()
        val exCanon = ex.canonicalFile.absolutePath
        ZipFile(zipFile).use { z ->
            val entries = z.entries()
            while (entries.hasMoreElements()) {
                val e = entries.nextElement()
                // The name is resolved to its canonical form, so "../" parts are collapsed before
                // the prefix check below.
                val outFile = File(ex, e.name).canonicalFile
                if (!outFile.absolutePath.startsWith(exCanon)) continue // Zip Slip 防护
                // Directory entries only create folders; file entries also create their parent
                // folders first, because entries may come in any order.
                if (e.isDirectory) { outFile.mkdirs(); continue }
                outFile.parentFile?.mkdirs()
                z.getInputStream(e).use { inp -> outFile.outputStream().use { inp.copyTo(it) } }
            }
        }
        val src = if (File(ex, "project.json").isFile) ex
                  else ex.walkTopDown().firstOrNull { it.isFile && it.name == "project.json" }?.parentFile ?: return null
        return importProjectFromDir(ctx, src, newName, onProgress)
    } finally {
        runCatching { tmp.deleteRecursively() }
    }
}

/**
 * 从另一台设备的 HTTP 地址导入。
 * baseUrl 形如 http://192.168.1.13:37003；
 * 先取 {baseUrl}/project.json 校验是本端项目格式，再逐帧下载 + assets，落盘。
 * cancelFlag 用于取消：检测到为 true 时抛 CancellationException 中断。
 */
fun importProjectFromUrl(ctx: Context, baseUrl: String, newName: String? = null, onProgress: (Int, Int) -> Unit = { _, _ -> }, cancelFlag: () -> Boolean = { false }): ProjectInfo? {
    val base = baseUrl.trim().trimEnd('/')
    if (!base.startsWith("http://") && !base.startsWith("https://"))
        throw IllegalArgumentException("地址需以 http:// 开头（如 http://192.168.1.13:37003）")
    // The timestamp keeps this directory apart from the fixed one used by the ZIP import.
    val tmp = File(ctx.cacheDir, "import_tmp_" + System.currentTimeMillis())
    if (!tmp.mkdirs() && !tmp.exists()) throw IllegalStateException("无法创建临时目录")
    try {
        val metaJson = httpGetText("$base/project.json", 15000)
            ?: throw IllegalStateException("无法连接：检查 IP/端口（需与发送方同一 WiFi）")
        val o = runCatching { JSONObject(metaJson) }.getOrNull()
            ?: throw IllegalStateException("该地址不是 IxvaNor 项目（project.json 解析失败）")
        val fc = o.optInt("frameCount", 0); if (fc < 0) throw IllegalStateException("project.json 帧数异常")
        // The metadata is written unchanged so that importProjectFromDir can read it from the
        // staging directory.
        File(tmp, "project.json").writeText(metaJson)
        // 下载帧（失败重试一次）
        for (i in 0 until fc) {
            // Cancellation is checked before each frame, and the exception leaves the function
            // after the finally cleanup.
            if (cancelFlag()) throw CancellationException()
            val frameUrl = "$base/${frameName(i)}"
            // The || makes the second request run only when the first returns false.
            val saved = httpGetToFile(frameUrl, File(tmp, frameName(i)), 15000) || httpGetToFile(frameUrl, File(tmp, frameName(i)), 15000)
            if (!saved) throw IllegalStateException("第 ${i + 1} 帧下载失败")
            onProgress(i + 1, fc)
        }
        // assets：按图层引用的资源基名从 /assets/ 拉取（best-effort）
        val assetNames = parseLayers(o).filter { it.type == "image" || it.type == "audio" }
            .map { it.content.substringAfterLast('/') }.filter { it.isNotBlank() }.toSet()
        // Asset names are deduplicated by the set, and failed downloads are ignored, so a missing
        // asset never stops the import.
        for (name in assetNames) {
            if (cancelFlag()) throw CancellationException()
            val f = File(File(tmp, "assets"), name)
            f.parentFile?.mkdirs()
            httpGetToFile("$base/assets/$name", f, 15000)
        }
        // onProgress is called again while copying, so callers see the counter go from 1 to fc a
        // second time.
        return importProjectFromDir(ctx, tmp, newName, onProgress)
    } finally {
        runCatching { tmp.deleteRecursively() }
    }
}

// GET 取文本（用于 project.json）；失败/非 200 返回 null
private fun httpGetText(url: String, timeoutMs: Int): String? {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = timeoutMs; readTimeout = timeoutMs; requestMethod = "GET"; setRequestProperty("Accept", "*/*")
    }
    return try {
        // A timeout, an unknown host or any other exception also ends as null, not as a thrown
        // error.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) null
        else conn.inputStream.bufferedReader().use { it.readText() }
    } catch (e: Exception) { null } finally { conn.disconnect() }
}

// GET 流式下载到文件；成功返回 true（不整体读入内存）
private fun httpGetToFile(url: String, dest: File, timeoutMs: Int): Boolean = runCatching {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = timeoutMs; readTimeout = timeoutMs; requestMethod = "GET"
    }
    try {
        if (conn.responseCode != HttpURLConnection.HTTP_OK) false
        else {
            dest.parentFile?.mkdirs()
            dest.outputStream().use { out -> conn.inputStream.use { inp ->
                val buf = ByteArray(65536); while (true) { val n = inp.read(buf); if (n < 0) break; out.write(buf, 0, n) }
            } }
            true
        }
    } finally { conn.disconnect() }
}.getOrDefault(false)

/**
 * 把项目目录（project.json、帧、缩略图、assets/）打成 ZIP，条目放在包根，importProjectFromZip 可直接导入。
 * 每写一个文件回调 (已写, 总数)；isCancelled 为 true 或出错时删除 dest 并返回 false。
 */
fun zipProject(ctx: Context, pid: String, dest: File, onProgress: (Int, Int) -> Unit, isCancelled: () -> Boolean): Boolean {
    val dir = projectDir(ctx, pid)
    if (!File(dir, "project.json").isFile) return false
    val files = dir.walkTopDown().filter { it.isFile && it.name != ".migrating" && !it.name.endsWith(".del") }.toList()
    val ok = runCatching {
        java.util.zip.ZipOutputStream(dest.outputStream().buffered()).use { zos ->
            files.forEachIndexed { i, f ->
                if (isCancelled()) return@runCatching false
                zos.putNextEntry(java.util.zip.ZipEntry(f.relativeTo(dir).invariantSeparatorsPath))
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
                onProgress(i + 1, files.size)
            }
        }
        true
    }.getOrDefault(false)
    if (!ok) dest.delete()
    return ok
}
