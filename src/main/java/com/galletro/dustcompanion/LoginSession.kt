/*
 * Holds a server and a token together as one immutable value.
 */
package com.galletro.dustcompanion

data class LoginSession(val server: String, val token: String)
