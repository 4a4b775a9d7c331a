/*
 * Stand-in for the update site (https://www.app-site.example): a small HTTP server on 127.0.0.1
 * that serves the files of one folder, such as the version.json a test or run writes there.
 * Point the app at it with System.setProperty("ixvanor.site", site.base).
 */
package com.ixvanor.app.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateSite(private val root: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The site base for ixvanor.site, e.g. http://127.0.0.1:40123. */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val f = File(root, ex.requestURI.path.trimStart('/'))
            val body = if (f.isFile && f.canonicalPath.startsWith(root.canonicalPath)) f.readBytes() else null
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
