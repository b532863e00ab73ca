// Stand-in for the config server, for tests only. It listens on loopback only and answers only
// from its folder: every reply is computed from the request and the files found there.
package com.heytap.env

import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.gzip
import com.heytap.nearx.cloudconfig.bean.unGzip
import com.heytap.nearx.cloudconfig.util.checkUpdateUrl
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * A small HTTP config server over [dir]. Each file named `<code>_<version>_<type>`, optionally
 * ending in `.wifi` (WIFI-only), is one config version. Version -1 marks the code deleted and 0
 * disabled; a marker wins over real versions (-1 over 0). Other names are ignored.
 */
class ConfigServer(private val dir: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Base URL, such as "http://127.0.0.1:40123"; valid after [start]. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** One parsed file of the folder. */
    private class Entry(val file: File, val code: String, val version: Int, val type: Int, val wifi: Boolean)

    init {
        server.createContext(checkUpdateUrl()) { ex -> ex.use { checkUpdate(it) } }
        server.createContext("/download/") { ex -> ex.use { download(it) } }
    }

    /** Starts listening and returns this server. */
    fun start(): ConfigServer = apply { server.start() }

    /** Stops the server at once. */
    fun stop() = server.stop(0)

    private fun entries(): List<Entry> = (dir.listFiles() ?: emptyArray()).filter { it.isFile }.mapNotNull { parse(it) }

    private fun parse(file: File): Entry? {
        val wifi = file.name.endsWith(".wifi")
        val parts = file.name.removeSuffix(".wifi").split('_')
        if (parts.size < 3) return null
        val code = parts.dropLast(2).joinToString("_")
        val version = parts[parts.size - 2].toIntOrNull() ?: return null
        val type = parts.last().toIntOrNull() ?: return null
        if (code.isEmpty() || version < -1) return null
        return Entry(file, code, version, type, wifi)
    }

    private fun checkUpdate(ex: HttpExchange) {
        val request = try {
            val body = ex.requestURI.rawQuery.orEmpty().split('&')
                .first { it.startsWith("body=") }.substringAfter('=')
            val gz = Base64.getUrlDecoder().decode(body)
            CheckUpdateConfigRequest.ADAPTER.decode(gz.unGzip())
        } catch (e: Exception) {
            return reply(ex, 400, "bad request: $e".toByteArray())
        }
        val all = entries()
        val items = request.item_list.map { asked ->
            val mine = all.filter { it.code == asked.config_code }
            val markers = mine.filter { it.version <= 0 }
            val pick = markers.minByOrNull { it.version } ?: mine.maxByOrNull { it.version }
            if (pick == null) {
                UpdateConfigItem(config_code = asked.config_code, version = -2)
            } else {
                UpdateConfigItem(
                    config_code = pick.code,
                    type = pick.type,
                    version = pick.version,
                    url = "$url/download/${pick.file.name}",
                    download_under_wifi = if (pick.wifi) 1 else 0,
                )
            }
        }
        val response = CheckUpdateConfigResponse(
            error_code = 200,
            item_list = items,
            product_max_version = all.maxOfOrNull { it.version } ?: 0,
        )
        reply(ex, 200, CheckUpdateConfigResponse.ADAPTER.encode(response).gzip())
    }

    private fun download(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/download/")
        val entry = entries().firstOrNull { it.file.name == name }
            ?: return reply(ex, 404, "no such file: $name".toByteArray())
        reply(ex, 200, pack(entry.code, entry.version, entry.type, entry.file.readBytes()))
    }

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray) {
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        private val privateKey by lazy {
            val der = TestEnv.SIGNATURE_PRIVATE_KEY.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der))
        }

        /**
         * Makes the signed package the client downloads: header (code, [version], [type] and a
         * SHA256withECDSA signature of the payload), then the payload, gzip([raw]).
         */
        fun pack(code: String, version: Int, type: Int, raw: ByteArray): ByteArray {
            val payload = raw.gzip()
            val sign = Signature.getInstance("SHA256withECDSA").run {
                initSign(privateKey)
                update(payload)
                sign()
            }
            val codeBytes = code.toByteArray(Charsets.UTF_8)
            val out = ByteArrayOutputStream()
            DataOutputStream(out).use {
                it.writeShort(0)
                it.writeShort(0)
                it.writeInt(2 + codeBytes.size + 4 + 1 + sign.size)
                it.writeShort(codeBytes.size)
                it.write(codeBytes)
                it.writeInt(version)
                it.writeByte(type)
                it.write(sign)
                it.write(payload)
            }
            return out.toByteArray()
        }
    }
}
