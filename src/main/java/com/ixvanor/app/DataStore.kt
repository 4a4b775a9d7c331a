/*
 * Stores animation projects as directories that each hold a project.json file with frame_NNNN.jpg
 * and thumb_NNNN.jpg images, under an internal root or, on Android 11+ with all-files access, a
 * public root. saveProjectMeta writes the metadata through layersToJsonString and
 * labelsToJsonString, and listProjects reads it back through parseLayers, parseLabels and
 * parseStrokes. migrateProjectStorage moves a project between the two roots by copying it,
 * checking the copy and raising migrateCount, and it leaves a .migrating marker if it is cut
 * short. recoverInterruptedMigrations and migratePublicToInternalIfNeeded clean up at startup,
 * using uuid and migrateCount to keep a single copy of each project.
 */
package com.ixvanor.app

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

// ── 项目元数据 project.json 的读写 ─────────────────────────────────────────────

internal val EMOJI_STICKER_ASSETS = mapOf(
    "❤️" to "stickers/emoji_2764.png", "⭐" to "stickers/emoji_2b50.png",
    "✨" to "stickers/emoji_2728.png", "🔥" to "stickers/emoji_1f525.png",
    "💬" to "stickers/emoji_1f4ac.png", "🎯" to "stickers/emoji_1f3af.png",
    "⬆️" to "stickers/emoji_2b06.png", "➡️" to "stickers/emoji_27a1.png",
    "⬇️" to "stickers/emoji_2b07.png", "⏰" to "stickers/emoji_23f0.png",
    "🎈" to "stickers/emoji_1f388.png", "🎁" to "stickers/emoji_1f381.png",
    "🌙" to "stickers/emoji_1f319.png", "☀️" to "stickers/emoji_2600.png",
    "🚀" to "stickers/emoji_1f680.png", "🍎" to "stickers/emoji_1f34e.png",
    "🐶" to "stickers/emoji_1f436.png", "🐱" to "stickers/emoji_1f431.png",
    "🌈" to "stickers/emoji_1f308.png", "⚡" to "stickers/emoji_26a1.png"
)

/**
 * Turns a frame file name into its thumbnail name, so "frame_0012.jpg" becomes "thumb_0012.jpg"; a
 * name without the prefix just gets "thumb_" added in front.
 */
internal fun thumbNameFromName(frameFileName: String): String = "thumb_" + frameFileName.removePrefix("frame_")
/**
 * Pads the index to four digits, so 7 becomes "thumb_0007.jpg"; padStart never shortens, so 12345
 * stays five digits.
 */
internal fun thumbName(index: Int): String = "thumb_" + index.toString().padStart(4, '0') + ".jpg"
/**
 * Same padding as thumbName, so frameName(i) and thumbName(i) share a suffix and
 * thumbNameFromName(frameName(i)) equals thumbName(i).
 */
internal fun frameName(index: Int): String = "frame_" + index.toString().padStart(4, '0') + ".jpg"

// ── 项目存储（公共存储开关） ─────────────────────────────────────────────────────

/** 是否使用公共存储（Android 11+ 且已获 MANAGE_EXTERNAL_STORAGE 授权）。 */
internal fun isPublicStorageMode(ctx: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && android.os.Environment.isExternalStorageManager()

/** 公共存储目录：Movies/IxvaNor/projects。 */
internal fun publicProjectsRoot(): File = File(android.os.Environment.getExternalStorageDirectory(), "Movies/IxvaNor/projects")

/** 内部存储目录：filesDir/projects。 */
internal fun internalProjectsRoot(ctx: Context): File = File(ctx.filesDir, "projects")

/** 项目目录：公共存储模式下若公共目录中已有该项目则用它，否则用内部目录。 */
internal fun projectDir(ctx: Context, id: String): File {
    // The public directory is used only when its project.json already exists; otherwise the
    // internal path is returned even in public mode, so a new project always starts out internal.
    if (isPublicStorageMode(ctx)) {
        val pub = File(publicProjectsRoot(), id)
        if (File(pub, "project.json").exists()) return pub
    }
    // The returned directory may not exist yet; saveProjectMeta creates it on first save.
    return File(internalProjectsRoot(ctx), id)
}

/** 启动迁移（best-effort）：public 中 storage 为 internal 的项目复制到 internal（已存在则跳过），不删 public。 */
internal fun migratePublicToInternalIfNeeded(ctx: Context) {
    // Without all-files access the public root cannot be listed, so nothing is done.
    if (!isPublicStorageMode(ctx)) return
    val pubRoot = publicProjectsRoot()
    val intRoot = internalProjectsRoot(ctx)
    if (!pubRoot.exists() || !pubRoot.isDirectory) return
    // The whole scan is wrapped, so any IO or security failure just ends the migration quietly.
    runCatching {
        intRoot.mkdirs()
        pubRoot.listFiles()?.forEach { pubDir ->
            if (!pubDir.isDirectory) return@forEach
            val metaFile = File(pubDir, "project.json")
            if (!metaFile.exists()) return@forEach
            // An unreadable or malformed project.json counts as "internal", so that public folder
            // is also copied.
            val storageMode = runCatching { org.json.JSONObject(metaFile.readText()).optString("storage", "internal") }.getOrNull() ?: "internal"
            if (storageMode == "internal") {
                val intDir = File(intRoot, pubDir.name)
                // A folder is copied only when no internal folder of the same name exists, so
                // existing internal data is never overwritten or merged; the public copy stays and
                // listProjects later keeps one of the two by uuid.
                if (!intDir.exists()) runCatching { pubDir.copyRecursively(intDir, overwrite = false) }
            }
        }
    }
}

/**
 * Builds the JSON array stored under "layers"; float fields are written as doubles, and the
 * parsers read them back with getDouble or optDouble.
 */
internal fun layersToJsonString(layers: List<LayerInfo>): String {
    val arr = JSONArray()
    layers.forEach {
        val o = JSONObject()
        o.put("id", it.id); o.put("type", it.type); o.put("content", it.content)
        o.put("x", it.x.toDouble()); o.put("y", it.y.toDouble()); o.put("scale", it.scale.toDouble())
        o.put("fontSize", it.fontSize.toDouble())
        o.put("color", it.color); o.put("font", it.font)
        o.put("startFrame", it.startFrame); o.put("endFrame", it.endFrame)
        o.put("rotate", it.rotate.toDouble())
        o.put("flipH", it.flipH)
        // playMode is written only for audio layers; every other layer reads it back as the
        // default "single".
        if (it.type == "audio") o.put("playMode", it.playMode)
        // Blank label and kind are left out and read back as "", so leaving them out loses
        // nothing.
        if (it.label.isNotBlank()) o.put("label", it.label)
        if (it.kind.isNotBlank()) o.put("kind", it.kind)
        if (!it.visible) o.put("visible", false) // 默认 true，false 才写入（无此键读回为 true）
        if (it.strokes.isNotEmpty()) {
            val sa = JSONArray()
            it.strokes.forEach { st ->
                val so = JSONObject()
                so.put("color", st.color); so.put("width", st.width.toDouble()); so.put("erase", st.erase)
                val pa = JSONArray()
                // Each point becomes a two-element array [x, y]; parseStrokes drops any point
                // array shorter than two.
                st.points.forEach { p -> pa.put(JSONArray().put(p.first.toDouble()).put(p.second.toDouble())) }
                so.put("points", pa); sa.put(so)
            }
            o.put("strokes", sa)
        }
        arr.put(o)
    }
    return arr.toString()
}

/** saveProjectMeta 写入 project.json。成功 true；失败 false。 */
internal fun saveProjectMeta(ctx: Context, p: ProjectInfo): Boolean = kotlin.runCatching {
    val dir = projectDir(ctx, p.id)   // 更新走已存在的目录（可能在 public），不重建 internal
    if (!dir.exists()) dir.mkdirs()
    val j = JSONObject()
    j.put("id", p.id); j.put("name", p.name); j.put("createdAt", p.createdAt)
    j.put("frameCount", p.frameCount); j.put("orientation", p.orientation); j.put("loopPlay", p.loopPlay)
    // The layer string is parsed back into a JSONArray, so layers are stored as nested JSON and
    // not as an escaped string.
    j.put("layers", JSONArray(layersToJsonString(p.layers)))
    j.put("labels", JSONArray(labelsToJsonString(p.labels)))   // 帧标记
    j.put("onionAnchor", p.onionAnchor)                        // 洋葱皮锚点
    j.put("storage", p.storage)
    j.put("migrateCount", p.migrateCount)
    j.put("uuid", p.uuid.ifBlank { p.id })   // 项目身份（listProjects 去重键），空时用 id
    j.put("fps", p.fps)   // 帧率
    // The file is rewritten in full from p, so any key in the old project.json that ProjectInfo
    // does not carry is lost.
    File(dir, "project.json").writeText(j.toString())
    true
}.getOrDefault(false)

/**
 * Every label writes all four fields; parseLabels falls back to frame 0, empty strings and level 1
 * only for keys that are missing.
 */
internal fun labelsToJsonString(labels: List<LabelInfo>): String {
    val arr = JSONArray()
    labels.forEach { arr.put(JSONObject().apply { put("frame", it.frame); put("name", it.name); put("note", it.note); put("level", it.level) }) }
    return arr.toString()
}

/**
 * A missing "labels" key gives an empty list, and array entries that are not objects are skipped.
 */
internal fun parseLabels(j: JSONObject): List<LabelInfo> {
    val out = mutableListOf<LabelInfo>()
    val arr = j.optJSONArray("labels") ?: return out
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        out.add(LabelInfo(o.optInt("frame", 0), o.optString("name", ""), o.optString("note", ""), o.optInt("level", 1)))
    }
    return out
}

/** 从 JSON 数组字符串解析图层。 */
internal fun parseLayersFromArray(arrJson: String): MutableList<LayerInfo> {
    val list = mutableListOf<LayerInfo>()
    val arr = org.json.JSONArray(arrJson)
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        list.add(
            LayerInfo(
                id = o.getString("id"),
                type = o.getString("type"),
                content = o.getString("content"),
                x = o.getDouble("x").toFloat(),
                y = o.getDouble("y").toFloat(),
                scale = o.optDouble("scale", 1.0).toFloat(),
                fontSize = o.optDouble("fontSize", 0.06).toFloat(),
                color = o.optString("color", "#FFFFFF"),
                font = o.optString("font", "sans"),
                startFrame = o.optInt("startFrame", 0),
                endFrame = o.optInt("endFrame", -1),
                strokes = parseStrokes(o),
                playMode = o.optString("playMode", "single"),
                label = o.optString("label", ""),
                kind = o.optString("kind", ""),
                rotate = o.optDouble("rotate", 0.0).toFloat(),
                flipH = o.optBoolean("flipH", false),
                visible = o.optBoolean("visible", true) // 无此键→true
            )
        )
    }
    return list
}

/**
 * A missing "layers" key gives an empty list; a layer without a required key throws, and
 * listProjects catches that and skips the whole project.
 */
internal fun parseLayers(j: JSONObject): MutableList<LayerInfo> {
    val list = mutableListOf<LayerInfo>()
    val arr = j.optJSONArray("layers") ?: return list
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        list.add(
            LayerInfo(
                id = o.getString("id"),
                type = o.getString("type"),
                content = o.getString("content"),
                x = o.getDouble("x").toFloat(),
                y = o.getDouble("y").toFloat(),
                scale = o.optDouble("scale", 1.0).toFloat(),
                fontSize = o.optDouble("fontSize", 0.06).toFloat(),
                color = o.optString("color", "#FFFFFF"),
                font = o.optString("font", "sans"),
                startFrame = o.optInt("startFrame", 0),
                endFrame = o.optInt("endFrame", -1),
                strokes = parseStrokes(o),
                playMode = o.optString("playMode", "single"),
                label = o.optString("label", ""),
                kind = o.optString("kind", ""),
                rotate = o.optDouble("rotate", 0.0).toFloat(),
                flipH = o.optBoolean("flipH", false),
                visible = o.optBoolean("visible", true)
            )
        )
    }
    return list
}

/**
 * A stroke with no "points" array is still kept with an empty point list; color and width fall
 * back to "#FF0000" and 0.02.
 */
internal fun parseStrokes(jo: JSONObject): MutableList<com.ixvanor.app.BrushStroke> {
    val out = mutableListOf<com.ixvanor.app.BrushStroke>()
    val sa = jo.optJSONArray("strokes") ?: return out
    for (i in 0 until sa.length()) {
        val so = sa.optJSONObject(i) ?: continue
        val pts = mutableListOf<Pair<Float, Float>>()
        val pa = so.optJSONArray("points")
        if (pa != null) for (k in 0 until pa.length()) {
            val pj = pa.optJSONArray(k) ?: continue
            // Only the first two numbers of a point array are used; a value that is not numeric
            // makes getDouble throw, and the throw propagates to the caller.
            if (pj.length() >= 2) pts.add(pj.getDouble(0).toFloat() to pj.getDouble(1).toFloat())
        }
        out.add(com.ixvanor.app.BrushStroke(
            so.optString("color", "#FF0000"), so.optDouble("width", 0.02).toFloat(),
            so.optBoolean("erase", false), pts
        ))
    }
    return out
}

/** 扫描内部目录，公共存储模式下再扫公共目录。
 *  按 uuid 去重：每个 uuid 只留一个版本（migrateCount 大者，相同时 project.json mtime 新者）；
 *  结果按 createdAt 从新到旧排序。 */
internal fun listProjects(ctx: Context): List<ProjectInfo> {
    // The internal root is scanned first, then the public one; this order only affects the list
    // before grouping, because the winner is picked by value.
    val roots = mutableListOf(internalProjectsRoot(ctx))
    if (isPublicStorageMode(ctx)) roots.add(publicProjectsRoot())
    val parsed = mutableListOf<ProjectInfo>()
    for (root in roots) {
        if (!root.exists()) continue
        root.listFiles()?.filter { it.isDirectory }?.forEach { dir ->
            val metaFile = File(dir, "project.json")
            // Folders without project.json, such as half-created ones, are ignored.
            if (!metaFile.exists()) return@forEach
            try {
                val j = JSONObject(metaFile.readText())
                // id, name, createdAt and frameCount are required; if any is missing, the catch
                // below skips the whole project.
                parsed.add(ProjectInfo(
                    id = j.getString("id"),
                    name = j.getString("name"),
                    createdAt = j.getLong("createdAt"),
                    frameCount = j.getInt("frameCount"),
                    orientation = j.optString("orientation", "landscape"),
                    loopPlay = j.optBoolean("loopPlay", false),
                    layers = parseLayers(j),
                    labels = parseLabels(j),
                    onionAnchor = j.optInt("onionAnchor", -1),
                    storage = j.optString("storage", "internal"),
                    metaMtime = metaFile.lastModified(), // 同版本 tie-break：project.json mtime
                    migrateCount = j.optInt("migrateCount", 1), // 缺失→1
                    uuid = j.optString("uuid", j.getString("id")), // 缺失→id
                    fps = j.optInt("fps", 24) // 缺失→24
                ))
            } catch (e: Exception) {
                // 无法解析的项目跳过
            }
        }
    }
    // 同 uuid：migrateCount 大者赢 → project.json mtime 新者 tie-break。
    return parsed.groupBy { it.uuid }
        .map { (_, group) ->
            if (group.size == 1) group[0]
            else group.maxWithOrNull(compareBy({ it.migrateCount }, { it.metaMtime })) ?: group[0]
        }
        .sortedByDescending { it.createdAt }
}

internal fun createProject(ctx: Context, name: String, orientation: String = "landscape", storage: String = "internal"): ProjectInfo? {
    // The id is "p" followed by the current milliseconds, while uuid is a fresh random value, so
    // listProjects tells projects apart by uuid and not by id.
    val pid = "p" + System.currentTimeMillis()
    val now = System.currentTimeMillis()
    val p = ProjectInfo(id = pid, name = name, createdAt = now, frameCount = 0,
        orientation = orientation, storage = storage,
        uuid = UUID.randomUUID().toString())
    // The project starts with frameCount 0 and no frame files; null means the metadata could not
    // be written.
    return if (saveProjectMeta(ctx, p)) p else null
}

/** 帧内容校验：每个 frame_* 文件非空且以 JPEG 头 FF D8 开头（只读前 2 字节）。 */
private fun framesContentOk(dir: File): Boolean {
    // A null listing is treated like no frames, so the check passes.
    val jpgs = dir.listFiles { f -> f.name.startsWith("frame_") }?.toList() ?: return true
    if (jpgs.isEmpty()) return true // 无帧=空项目允许
    return jpgs.all { f ->
        f.length() > 0 && runCatching {
            f.inputStream().use { s -> val h = ByteArray(2); s.read(h) == 2 && h[0] == 0xFF.toByte() && h[1] == 0xD8.toByte() }
        }.getOrDefault(false)
    }
}

/**
 * A missing file or key gives 1, the same default listProjects uses, so older projects compare as
 * version 1.
 */
internal fun migrateCountOf(dir: File): Int =
    runCatching { JSONObject(File(dir, "project.json").readText()).optInt("migrateCount", 1) }.getOrDefault(1)

/** 把项目迁移到目标存储（"internal" / "public"）。
 *  1) 无权限或两侧都读不到 createdAt → false；源已是目标模式 → true。
 *  2) 两侧都有时选 migrateCount 大者为源，相同时取 project.json 更新者。
 *  3) 目标目录已存在时，仅当 createdAt 与源一致才删除重建，否则 false。
 *  4) 复制前写 .migrating；复制后校验帧数与帧内容，一致才更新 storage 与 migrateCount（源值 +1），
 *     再删除源目录并清除标记。中断留下的 .migrating 由 recoverInterruptedMigrations 处理。 */
internal fun migrateProjectStorage(ctx: Context, id: String, target: String): Boolean {
    // Migrating to internal is allowed without all-files access; only a public target requires it.
    if (target == "public" && !isPublicStorageMode(ctx)) return false
    val privDir = File(internalProjectsRoot(ctx), id)
    val pubDir = File(publicProjectsRoot(), id)
    // A readable createdAt is what counts as a copy existing on that side; when neither side has
    // one, there is nothing to migrate.
    val privCa = migrateProjectStorageCreatedAt(privDir)
    val pubCa = migrateProjectStorageCreatedAt(pubDir)
    if (privCa == null && pubCa == null) return false
    // 选 source:仅存在者,或双存在时取胜者(max migrateCount,tie→newer project.json)
    val source = if (privCa != null && pubCa != null) {
        val mp = migrateCountOf(privDir); val mu = migrateCountOf(pubDir)
        // For example, internal count 1 and public count 2 pick the public folder; with equal
        // counts, the folder whose project.json was modified later is the source.
        if (mp != mu) (if (mu > mp) pubDir else privDir)
        else {
            val privMtime = File(privDir, "project.json").lastModified()
            val pubMtime = File(pubDir, "project.json").lastModified()
            if (pubMtime > privMtime) pubDir else privDir
        }
    } else if (privCa != null) privDir else pubDir
    // The choice rests on which root the source folder is in, not on the storage field in its
    // project.json, which a project created as public but saved internally does not match.
    val sourceStorage = if (source == pubDir) "public" else "internal"
    if (sourceStorage == target) return true
    val targetDir = if (target == "public") pubDir else privDir
    // 目标目录已存在:删前复核 createdAt,不同项目不删
    if (targetDir.exists()) {
        val targetCa = migrateProjectStorageCreatedAt(targetDir) ?: return false
        // The target is deleted only when its createdAt matches the source's, so a different
        // project that shares the id is left alone and false is returned.
        if (targetCa != migrateProjectStorageCreatedAt(source)) return false
        targetDir.deleteRecursively()
    }
    targetDir.mkdirs()
    val marker = File(targetDir, ".migrating")   // 迁移中标记
    // The marker is created before copying, so if the process dies part-way,
    // recoverInterruptedMigrations finds this folder and checks it.
    if (!marker.createNewFile()) return false     // 已有 .migrating → 拒绝
    val ok = runCatching {
        (if (target == "public") publicProjectsRoot() else internalProjectsRoot(ctx)).mkdirs()
        // 公共目录放 .nomedia,避免被媒体库扫描
        if (target == "public") { val nm = File(publicProjectsRoot(), ".nomedia"); if (!nm.exists()) nm.createNewFile() }
        // With overwrite=false, any name clash, such as a .migrating file in the source, throws;
        // runCatching turns that into false.
        source.copyRecursively(targetDir, overwrite = false)
        val srcFrames = source.listFiles()?.count { it.name.startsWith("frame_") } ?: 0
        val dstFrames = targetDir.listFiles()?.count { it.name.startsWith("frame_") } ?: 0
        // The source and the copy must hold the same number of frame_* files, and every copied
        // frame must pass the JPEG header check, before metadata is touched.
        if (srcFrames != dstFrames || !framesContentOk(targetDir)) return@runCatching false
        val dstMeta = File(targetDir, "project.json")
        val j = JSONObject(dstMeta.readText())
        j.put("storage", target)
        // For example, a source at migrateCount 2 gives the target 3, so listProjects and recovery
        // prefer the new copy over a leftover source.
        j.put("migrateCount", migrateCountOf(source) + 1) // 源版本 +1
        // The new metadata goes to a temp file first, and the old project.json is deleted and
        // replaced only after that write succeeds; the rename result becomes ok.
        File(targetDir, "project.json.tmp").writeText(j.toString())
        (!dstMeta.exists() || dstMeta.delete()) && File(targetDir, "project.json.tmp").renameTo(dstMeta)
    }.getOrDefault(false)
    // Deleting the target also removes its marker, so the source is the only copy left and
    // recovery has nothing to do.
    if (!ok) { targetDir.deleteRecursively(); return false } // 失败:删除目标目录,源目录保留
    // 删除源目录,失败最多重试 3 次
    var delOk = source.deleteRecursively()
    var retry = 0
    // Up to three more tries, 200 ms apart, block the calling thread for about 600 ms at most.
    while (!delOk && retry < 3) { retry++; Thread.sleep(200); delOk = source.deleteRecursively() }
    // The marker stays in the complete target, so at the next start recovery finds it complete and
    // deletes the source folder there.
    if (!delOk) return false
    marker.delete()   // 迁移完成,清除标记
    return true
}

/**
 * Returns null when project.json is missing, unreadable or has no createdAt.
 */
private fun migrateProjectStorageCreatedAt(dir: File): Long? = runCatching { org.json.JSONObject(File(dir, "project.json").readText()).getLong("createdAt") }.getOrNull()
/**
 * Returns null only when the file cannot be read or parsed; a missing storage key gives
 * "internal".
 */
private fun migrateProjectStorageStorageOf(dir: File): String? = runCatching { org.json.JSONObject(File(dir, "project.json").readText()).optString("storage", "internal") }.getOrNull()

// recoverInterruptedMigrations 辅助:项目目录是否完整(frameCount 与 frame_* 数一致 + 帧可读)。
private fun recoverInterruptedMigrationsFrameCountOf(dir: File): Int =
    dir.listFiles()?.count { it.name.startsWith("frame_") } ?: 0
/**
 * Complete means the frameCount in project.json equals the number of frame_* files and each frame
 * passes the header check; for example, frameCount 10 with 9 files is incomplete.
 */
private fun recoverInterruptedMigrationsDirComplete(dir: File): Boolean {
    val meta = File(dir, "project.json")
    if (!meta.exists()) return false
    val fc = runCatching { org.json.JSONObject(meta.readText()).getInt("frameCount") }.getOrNull() ?: return false
    return recoverInterruptedMigrationsFrameCountOf(dir) == fc && framesContentOk(dir)
}

// 另一根目录下同 id 的项目目录
private fun recoverInterruptedMigrationsOtherOf(byRoot: Map<File, Map<String, File>>, roots: List<File>, root: File, id: String): File? =
    byRoot[if (root == roots[0]) roots[1] else roots[0]]?.get(id)

/** 启动时恢复中断的迁移。
 *  - 带 .migrating 的目录:完整则清标记(另一根同 id 目录删除);不完整则删除该目录。
 *  - 两根同 id 都存在时:只有一侧完整则删另一侧;都完整则删 migrateCount 小者,相同不动。 */
internal fun recoverInterruptedMigrations(ctx: Context) {
    // Index 0 is internal and index 1 is public; the other-root lookup depends on this two-element
    // order.
    val roots = listOf(internalProjectsRoot(ctx), publicProjectsRoot())
    val byRoot = LinkedHashMap<File, Map<String, File>>() // 根目录 → (id → 项目目录)
    for (root in roots) {
        // Only folders that contain project.json are indexed, so a marked folder that has lost its
        // metadata is never visited.
        val dirs = LinkedHashMap<String, File>()
        if (root.exists()) {
            root.listFiles()?.filter { it.isDirectory }?.forEach { dir ->
                if (File(dir, "project.json").exists()) dirs[dir.name] = dir
            }
        }
        byRoot[root] = dirs
    }
    // The maps are not updated after deletions, so later steps may still see folders that were
    // already removed.
    for (root in roots) {
        for ((id, dir) in byRoot.getValue(root)) {
            val marker = File(dir, ".migrating")
            if (!marker.exists()) continue
            val other = recoverInterruptedMigrationsOtherOf(byRoot, roots, root, id)
            if (other == null) {
                // A marked folder with no twin keeps its data and loses its marker if complete;
                // otherwise it is deleted.
                if (recoverInterruptedMigrationsDirComplete(dir)) marker.delete() else dir.deleteRecursively()
            } else {
                if (recoverInterruptedMigrationsDirComplete(dir)) {
                    // A complete marked copy wins over its twin in the other root, whatever the
                    // twin's migrateCount.
                    other.deleteRecursively()
                    marker.delete()
                } else {
                    dir.deleteRecursively()
                }
            }
        }
    }
    // The second pass handles ids present in both roots whether or not a marker was involved.
    val privIds = byRoot[roots[0]]!!.keys
    val pubIds = byRoot[roots[1]]!!.keys
    for (id in privIds intersect pubIds) {
        val privDir = byRoot[roots[0]]?.get(id)
        val pubDir = byRoot[roots[1]]?.get(id)
        // The exists() checks skip pairs where the first pass already deleted one side.
        if (privDir != null && pubDir != null && privDir.exists() && pubDir.exists()) {
            val privOk = recoverInterruptedMigrationsDirComplete(privDir)
            val pubOk = recoverInterruptedMigrationsDirComplete(pubDir)
            if (privOk && !pubOk) { pubDir.deleteRecursively(); continue }
            if (pubOk && !privOk) { privDir.deleteRecursively(); continue }
            // For example, internal 2 and public 3 delete the internal folder; equal counts keep
            // both, and listProjects then picks by mtime.
            if (privOk && pubOk) {
                val mp = migrateCountOf(privDir)
                val mu = migrateCountOf(pubDir)
                if (mp > mu) pubDir.deleteRecursively()
                else if (mu > mp) privDir.deleteRecursively()
            }
        }
    }
}

internal fun renameProject(ctx: Context, id: String, newName: String): Boolean {
    // Loads the full metadata first, so the save below rewrites every other field unchanged; an
    // unknown id gives false.
    val p = listProjects(ctx).find { it.id == id } ?: return false
    p.name = newName
    return saveProjectMeta(ctx, p)
}

/**
 * Deletes only the folder that projectDir resolves to; in public mode that is the public copy when
 * one exists, and a copy in the other root is not touched.
 */
internal fun deleteProjectDir(ctx: Context, id: String): Boolean = kotlin.runCatching { projectDir(ctx, id).deleteRecursively() }.getOrDefault(false)

// ── 切项目时只读 metadata，不读入帧图 ─────────────────────────────────────────────

/** 为磁盘上已存在的 frame_NNNN.jpg 建 AnimFrame（只记文件，不读入图像）。
 *  每读到 100 帧及读满 frameCount 时回调进度；数量不足时最后再回调一次。 */
internal fun loadProjectMetaFrames(ctx: Context, p: ProjectInfo, onProgress: (Int) -> Unit = {}): List<AnimFrame> {
    // Frames are looked up by index 0 to frameCount-1; missing files are skipped, so the list can
    // be shorter than frameCount and later frames move to lower positions.
    val dir = projectDir(ctx, p.id)
    val frames = mutableListOf<AnimFrame>()
    var read = 0
    repeat(p.frameCount) { i ->
        val f = File(dir, frameName(i))
        if (f.exists()) {
            // Each AnimFrame gets System.nanoTime(), two nulls and the file handle, so no image is
            // decoded here.
            frames.add(AnimFrame(System.nanoTime(), null, null, f))
            read++
            if (read % 100 == 0 || read >= p.frameCount) onProgress(read)
        }
    }
    // If only 240 of 250 files exist, the callback gets 100, 200 and then 240 here; with
    // frameCount 0 it is never called.
    if (read != p.frameCount) onProgress(read)
    return frames
}
