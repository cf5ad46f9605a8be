/*
 * Phases of location sharing: stopped, starting, publishing or paused.
 */
package com.galletro.dustcompanion

enum class SharingMode { STOPPED, STARTING, PUBLISHING, PAUSED }
