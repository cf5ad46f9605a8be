/*
 * Validates a typed server address and returns it with no trailing slash, accepting only a bare
 * origin over HTTPS, or plain HTTP to a few hosts in debug builds.
 */
package com.galletro.dustcompanion

import okhttp3.HttpUrl.Companion.toHttpUrl

object ServerAddress {
    fun normalize(input: String, debug: Boolean = BuildConfig.DEBUG): String {
        // Surrounding whitespace is removed first; toHttpUrl throws IllegalArgumentException for
        // input it cannot parse.
        val url = input.trim().toHttpUrl()
        // An encoded path of "/" means nothing follows the host and port.
        val rootOnly = url.username.isEmpty() && url.password.isEmpty() &&
            url.query == null && url.fragment == null && url.encodedPath == "/"
        if (!rootOnly) {
            throw IllegalArgumentException(
                "Enter a server root without credentials, paths, query or fragment"
            )
        }
        // The debug flag defaults to the build type, so this host list only applies in debug
        // builds.
        val development = debug && url.host in setOf(
            "localhost", "127.0.0.1", "10.0.2.2", "192.168.31.110"
        )
        if (!url.isHttps && !development) {
            throw IllegalArgumentException(
                "Use HTTPS. Development HTTP is limited to localhost, " +
                    "the emulator and Test_User on home Wi-Fi."
            )
        }
        // The root slash is dropped so callers can append their own paths.
        return url.toString().trimEnd('/')
    }
}
