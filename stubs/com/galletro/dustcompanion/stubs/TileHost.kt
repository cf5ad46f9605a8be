/*
 * Stand-in for the map style's tile host (https://{a,b,c}.tile.opentopomap.org in assets/topo.json),
 * which this host can't reach. It answers each valid /{z}/{x}/{y}.png (zoom 0 to 17, inside that
 * zoom's grid) with a generated 256-pixel grey PNG, the same for the same tile, and any other
 * request with 404. client() is MapLibre's HTTP client as DustApp set it up, with the host joined
 * after the app's own interceptor. When a test sets hold, each tile waits for one of its permits.
 */
package com.galletro.dustcompanion.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.maplibre.android.module.http.HttpRequestImpl
import org.robolectric.util.ReflectionHelpers

object TileHost {
    private val path = Regex("^/(\\d{1,2})/(\\d{1,6})/(\\d{1,6})\\.png$")

    @Volatile var hold: Semaphore? = null

    fun tile(request: Request): ByteArray? {
        val (z, x, y) = path.matchEntire(request.url.encodedPath)?.groupValues?.drop(1)?.map(String::toInt) ?: return null
        if (!request.url.host.endsWith(".tile.opentopomap.org") || z > 17 || x >= 1 shl z || y >= 1 shl z) return null
        hold?.tryAcquire(10, TimeUnit.SECONDS)
        val random = Random("$z/$x/$y".hashCode())
        val image = BufferedImage(256, 256, BufferedImage.TYPE_BYTE_GRAY)
        image.raster.setPixels(0, 0, 256, 256, IntArray(256 * 256) { 96 + random.nextInt(128) })
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * The interceptor never calls chain.proceed, so no request made through this client reaches
     * the network. Tile paths get a 200 with a generated image, and every other request gets a
     * local 404.
     */
    fun client(host: (Request) -> ByteArray? = ::tile): OkHttpClient =
        ReflectionHelpers.getStaticField<OkHttpClient>(HttpRequestImpl::class.java, "client").newBuilder().addInterceptor { chain ->
            val body = host(chain.request())
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                .code(if (body == null) 404 else 200).message(if (body == null) "Not Found" else "OK")
                .body((body ?: ByteArray(0)).toResponseBody()).build()
        }.build()
}
