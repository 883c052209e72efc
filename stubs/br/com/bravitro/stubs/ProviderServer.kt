// Stand-in for the IPTV provider a user points the app at. It serves one folder over HTTP on
// 127.0.0.1 and answers the Xtream-style calls the app makes, every answer taken from that folder:
// - any file by its path (/playlist.m3u, /guide.xml, /guide.xml.gz, /movie/u/p/7.mp4 ...);
// - /get.php?username=&password=&type=... serves `playlist.m3u`, /xmltv.php?username=&password=
//   serves `guide.xml` (or `guide.xml.gz`);
// - /player_api.php?username=&password=&action=get_vod_info&vod_id=N serves `vod_info_N.json`,
//   action=get_series_info&series_id=N `series_info_N.json`, action=get_short_epg&stream_id=N
//   `short_epg_N.json` (the file as it is; `limit` is not applied).
// If the folder holds a `credentials` file (one `username:password` per line), those three routes
// answer 401 to any other pair. Missing files answer 404.
package br.com.bravitro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class ProviderServer(folder: File) : Closeable {
    private val root = folder.canonicalFile
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): ProviderServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") return exchange.sendResponseHeaders(405, -1)
        val path = exchange.requestURI.path.orEmpty()
        val query = exchange.requestURI.rawQuery?.split('&').orEmpty()
            .filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val file = when (path) {
            "/get.php", "/xmltv.php", "/player_api.php" -> {
                if (!authorized(query["username"], query["password"])) return exchange.sendResponseHeaders(401, -1)
                when (path) {
                    "/get.php" -> file("playlist.m3u")
                    "/xmltv.php" -> file("guide.xml")?.takeIf { it.isFile } ?: file("guide.xml.gz")
                    else -> apiFile(query)
                }
            }
            else -> file(path.removePrefix("/"))
        }
        if (file == null || !file.isFile) return exchange.sendResponseHeaders(404, -1)
        exchange.responseHeaders.set("Content-Type", contentType(file.name))
        exchange.sendResponseHeaders(200, file.length().takeIf { it > 0 } ?: -1)
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun apiFile(query: Map<String, String>): File? {
        val (prefix, idName) = when (query["action"]) {
            "get_vod_info" -> "vod_info" to "vod_id"
            "get_series_info" -> "series_info" to "series_id"
            "get_short_epg" -> "short_epg" to "stream_id"
            else -> return null
        }
        // Only digits reach the file name, so an id cannot climb out of the folder.
        val id = query[idName]?.takeIf { it.matches(Regex("[0-9]{1,20}")) } ?: return null
        return file("${prefix}_$id.json")
    }

    private fun authorized(username: String?, password: String?): Boolean {
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) return false
        val credentials = File(root, "credentials").takeIf { it.isFile } ?: return true
        return credentials.readLines().any { it.trim() == "$username:$password" }
    }

    // A path that resolves outside the folder is treated as missing.
    private fun file(relative: String): File? = File(root, relative).canonicalFile
        .takeIf { it.path.startsWith(root.path + File.separator) }

    private fun contentType(name: String): String = when (name.substringAfterLast('.').lowercase()) {
        "m3u" -> "audio/x-mpegurl"
        "m3u8" -> "application/vnd.apple.mpegurl"
        "xml" -> "application/xml"
        "gz" -> "application/gzip"
        "json" -> "application/json"
        "mp4" -> "video/mp4"
        "ts" -> "video/mp2t"
        else -> "application/octet-stream"
    }

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")
}
