/*
 * Serializable request holding message text; locale, store and origin are optional and default to
 * null.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val text: String,                // متن پیام کاربر
    val locale: ChatLocale? = null,
    val store: String? = null,
    val origin: String? = null,
)
