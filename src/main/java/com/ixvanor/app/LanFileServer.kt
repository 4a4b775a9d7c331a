/*
 * Serves files under root over plain HTTP on a port the system picks. start runs an accept loop
 * that gives each connection its own thread, and stop ends that loop by closing the listening
 * socket. handle reads the request line and sends one of three replies: an HTML listing through
 * sendDirIndex, a byte stream through sendFile, or a short message through sendText. Each reply
 * closes its socket after writing.
 */
package com.ixvanor.app

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * 极简局域网文件下载服务器（纯 Java Socket），端口由系统随机分配。
 * 只支持 GET：目录返回 HTML 列表，文件以二进制流下载。
 */
class LanFileServer(private val root: File, private val projectName: String = "") {
    /**
     * Port 0 lets the OS choose a free port when the object is built, so port can be read before
     * start runs.
     */
    private val server = ServerSocket(0)
    val port: Int get() = server.localPort
    @Volatile private var running = true

    fun start() {
        Thread {
            while (running) {
                // accept blocks until a client connects; once stop closes the server socket,
                // accept throws and the loop breaks.
                val socket = try { server.accept() } catch (_: Exception) { break }
                Thread { handle(socket) }.start()
            }
        }.start()
    }

    fun stop() {
        running = false
        runCatching { server.close() }
    }

    private fun handle(socket: Socket) {
        try {
            // A client that sends nothing for 30 seconds makes readLine throw, and the catch below
            // drops the connection.
            socket.soTimeout = 30000
            val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            // Only the request line is read; headers are ignored, and a connection closed before
            // sending a line returns with no reply.
            val requestLine = reader.readLine() ?: return
            val parts = requestLine.split(" ")
            if (parts.size < 2) return
            if (parts[0] != "GET") { sendText(socket, 405, "仅支持 GET 下载"); return }
            val path = URLDecoder.decode(parts[1], "UTF-8")
            if (path == "/") {
                sendIndex(socket); return
            }
            val rel = path.removePrefix("/").trim('/')
            // Canonicalising resolves .. and symlinks before the root check: with root /data/proj,
            // the path /../proj2/x becomes /data/proj2/x, which starts with /data/proj but not
            // /data/proj/, so it gets 404.
            val file = File(root, rel).canonicalFile
            val rootPath = root.canonicalFile.absolutePath
            // 只允许访问根目录本身或其下的文件，避免同名前缀的兄弟目录被访问
            val inRoot = file.absolutePath == rootPath || file.absolutePath.startsWith(rootPath + File.separator)
            if (!inRoot || !file.exists()) {
                sendText(socket, 404, "Not Found: $rel"); return
            }
            if (file.isDirectory) { sendDirIndex(socket, file); return }
            sendFile(socket, file)
        } catch (_: Exception) {
            // swallow
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun sendIndex(socket: Socket) = sendDirIndex(socket, root)

    private fun sendDirIndex(socket: Socket, dir: File) {
        val sb = StringBuilder()
        val title = escapeHtml(projectName.ifBlank { root.name })
        sb.append("<html><head><meta charset='utf-8'><title>$title 项目文件</title></head><body>")
        sb.append("<h2>项目文件列表（$title）</h2><ul>")
        val rel = dir.absolutePath.removePrefix(root.absolutePath).trim('/')
        val parentName = rel.substringBeforeLast('/', "")
        if (rel.isNotEmpty()) {
            // URLEncoder turns spaces into +, so + is replaced with %20 to keep the space in the
            // path.
            val up = URLEncoder.encode(parentName, "UTF-8").replace("+", "%20")
            sb.append("<li><a href='/$up'>../ （上级）</a></li>")
        }
        // 目录在前，文件在后，同类按名称排序
        dir.listFiles()?.sortedWith(compareBy({ it.isFile }, { it.name }))?.forEach { f ->
            val encName = URLEncoder.encode(f.name, "UTF-8").replace("+", "%20")
            val prefix = if (rel.isEmpty()) "" else URLEncoder.encode("$rel/", "UTF-8").replace("+", "%20")
            val slash = if (f.isDirectory) "/" else ""
            val disp = escapeHtml(f.name)
            // Integer division rounds down, so a 1500-byte file shows 1 KB and one under 1024
            // bytes shows 0 KB.
            val sizeInfo = if (f.isFile) "(${f.length() / 1024} KB)" else ""
            sb.append("<li><a href='/$prefix$encName$slash'>$disp</a> $sizeInfo</li>")
        }
        sb.append("</ul><p style='color:#666'>右键另存或脚本下载（curl/wget）：例如 <code>curl -O http://本机IP:端口/项目名/project.json</code></p></body></html>")
        sendText(socket, 200, sb.toString(), "text/html; charset=utf-8")
    }

    /**
     * The ampersand is replaced first so that the entities added later are not escaped a second
     * time.
     */
    private fun escapeHtml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("'", "&#39;").replace("\"", "&quot;")

    private fun sendFile(socket: Socket, file: File) {
        try {
            FileInputStream(file).use { input ->
                val output = socket.getOutputStream()
                val header = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: ${file.length()}\r\nConnection: close\r\n\r\n"
                output.write(header.toByteArray(Charsets.UTF_8))
                val buf = ByteArray(65536)
                var read: Int
                // Copies 64 KiB at a time until read returns -1 at end of file.
                while (input.read(buf).also { read = it } >= 0) output.write(buf, 0, read)
            }
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun sendText(socket: Socket, code: Int, text: String, type: String = "text/plain; charset=utf-8") {
        try {
            // Any code other than 200 or 404, such as 405, gets the reason phrase Error.
            val status = when (code) { 200 -> "OK"; 404 -> "Not Found"; else -> "Error" }
            val body = text.toByteArray(Charsets.UTF_8)
            val head = "HTTP/1.1 $code $status\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
            socket.getOutputStream().also { it.write(head.toByteArray(Charsets.UTF_8)); it.write(body) }
        } catch (_: Exception) {
        } finally {
            runCatching { socket.close() }
        }
    }
}
