/*
 * Serves OpenTopoMap tile requests from PNG files on disk as an OkHttp interceptor, downloading
 * and storing each missing tile. intercept asks tileKey to turn a request into a relative path and
 * passes any other request through unchanged. For a tile, it holds one of 64 striped locks while
 * it reads, checks, fetches and writes that file. validPng checks both cached and downloaded
 * bytes, and response wraps accepted bytes in a built 200 reply.
 */
package com.galletro.dustcompanion

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class LocalMapTiles(private val directory: File) : Interceptor {
    // Striped locks so that concurrent requests for the same tile are serialized.
    private val locks = Array(64) { Any() }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A null key means the request is not a recognised tile, so it goes to the network
        // untouched and is never cached.
        val key = tileKey(request) ?: return chain.proceed(request)
        // Masking with Int.MAX_VALUE clears the sign bit so a negative hash still gives an index
        // in 0..63; a hash of -1 becomes 2147483647, and 2147483647 % 64 = 63.
        synchronized(locks[(key.hashCode() and Int.MAX_VALUE) % locks.size]) {
            val file = File(directory, key)
            // Files over the limit are ignored and refetched, as are files that fail validPng on
            // the next line.
            val cached = if (file.isFile && file.length() <= MAX_BYTES) file.readBytes() else null
            if (cached != null && validPng(cached)) return response(request, cached)

            // Always fetch the full tile, never a conditional or partial response.
            val networkRequest = request.newBuilder()
                .removeHeader("If-None-Match")
                .removeHeader("If-Modified-Since")
                .removeHeader("Range")
                .build()
            val network = chain.proceed(networkRequest)
            // Non-200 replies go back to the caller as they are, unread and uncached.
            if (network.code != 200) return network
            val bytes = network.use {
                val body = it.body ?: throw IOException("Map tile has no content")
                val source = body.source()
                // request returns true only if the source can buffer more than MAX_BYTES bytes, so
                // an oversized body is rejected before it is fully read.
                if (source.request(MAX_BYTES + 1)) throw IOException("Map tile is too large")
                val downloaded = body.bytes()
                if (!validPng(downloaded)) throw IOException("Invalid map tile")
                downloaded
            }
            val parent = file.parentFile!!
            // mkdirs can fail if the directory appears in the meantime, so isDirectory is checked
            // again before giving up.
            if (!parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) {
                throw IOException("Cannot create map storage")
            }
            // Write to a temporary file first and move it into place atomically.
            val temp = File.createTempFile("tile-", ".partial", parent)
            try {
                temp.outputStream().use {
                    it.write(bytes)
                    it.fd.sync()
                }
                Files.move(
                    temp.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } finally {
                // After a successful move the temp path no longer exists, so this only removes a
                // leftover partial file when writing or moving failed.
                temp.delete()
            }
            return response(request, bytes)
        }
    }

    private fun response(request: Request, bytes: ByteArray) = Response.Builder()
        .request(request)
        .protocol(Protocol.HTTP_1_1)
        .code(200)
        .message("Local map tile")
        .header("Cache-Control", "public, max-age=315360000, immutable")
        .body(bytes.toResponseBody("image/png".toMediaType()))
        .build()

    companion object {
        // 2 * 1024 * 1024 = 2097152 bytes.
        private const val MAX_BYTES = 2L * 1024L * 1024L
        private val SIGNATURE = byteArrayOf(
            0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
            '\r'.code.toByte(), '\n'.code.toByte(), 0x1a.toByte(), '\n'.code.toByte()
        )
        private val ENDING = byteArrayOf(0, 0, 0, 0, 'I'.code.toByte(), 'E'.code.toByte(), 'N'.code.toByte(), 'D'.code.toByte(), 0xae.toByte(), 0x42, 0x60, 0x82.toByte())

        // Checks the PNG signature and the trailing IEND chunk.
        private fun validPng(bytes: ByteArray) = bytes.size >= 45 &&
            bytes.take(8).toByteArray().contentEquals(SIGNATURE) &&
            bytes.takeLast(12).toByteArray().contentEquals(ENDING)

        fun tileKey(request: Request): String? {
            val url = request.url
            if (
                request.method != "GET" ||
                !url.isHttps ||
                url.port != 443 ||
                url.host !in setOf(
                    "a.tile.opentopomap.org",
                    "b.tile.opentopomap.org",
                    "c.tile.opentopomap.org"
                ) ||
                url.query != null
            ) return null
            val match = Regex("^/(\\d{1,2})/(\\d{1,6})/(\\d{1,6})\\.png$")
                .matchEntire(url.encodedPath) ?: return null
            val z = match.groupValues[1].toInt()
            val x = match.groupValues[2].toInt()
            val y = match.groupValues[3].toInt()
            // Zoom must be 0..17, and x and y must lie within the 2^z grid; at z = 3 both must be
            // 0..7, so 3/8/0 is rejected.
            return if (z in 0 until 18 && x in 0 until (1 shl z) && y in 0 until (1 shl z)) {
                "opentopomap/$z/$x/$y.png"
            } else null
        }
    }
}
