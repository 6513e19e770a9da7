@file:JvmName("CrawlLogCollectorKt")

package ir.pelvidor.net

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

const val MAX_BODY_BYTES = 4 * 1024 * 1024

const val MAX_REQUEST_BODY_CHARS = 16 * 1024

const val MAX_BATCH_ENTRIES = 50

const val MAX_BATCH_GZIP_BYTES = 5 * 1024 * 1024

/**
 * Returns null instead of throwing, so the entry is kept without a body.
 */
fun gzipOrNull(raw: ByteArray): ByteArray? = runCatching {
    val out = ByteArrayOutputStream()
    GZIPOutputStream(out).use { it.write(raw) }
    out.toByteArray()
}.getOrNull()
