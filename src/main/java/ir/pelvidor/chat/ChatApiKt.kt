@file:JvmName("ChatApiKt")

package ir.pelvidor.chat

/**
 * Value is in seconds and is read with TimeUnit.SECONDS. Only the media client's read timeout uses
 * it.
 */
const val MEDIA_READ_TIMEOUT_S = 120L
