@file:JvmName("GoogleHandoffKt")

package ir.pelvidor.chat

import java.security.SecureRandom
import java.util.Base64

private val RANDOM = SecureRandom()

/** 256 bits of CSPRNG entropy, URL-safe (no padding) so it embeds directly in the start URL. */
fun newNonce(): String {
    val bytes = ByteArray(32)
    RANDOM.nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
