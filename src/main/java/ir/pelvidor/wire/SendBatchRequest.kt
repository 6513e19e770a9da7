/*
 * Serializable batch of product strings with an optional chat locale that defaults to null when
 * absent.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
data class SendBatchRequest(
    val products: List<String>,
    val locale: ChatLocale? = null,
)
