/*
 * Shared offline flag, read across threads, plus atomic counters of started requests and sockets.
 */
package com.galletro.dustcompanion

import java.util.concurrent.atomic.AtomicLong

object NetworkMode {
  @Volatile var offline = false
  val requestsStarted = AtomicLong()
  val socketsStarted = AtomicLong()
}
