/*
 * Enum serialized by kotlinx.serialization as the lowercase strings exact, variant or related.
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class QuoteMatch {
    @SerialName("exact")
    EXACT,

    @SerialName("variant")
    VARIANT,

    @SerialName("related")
    RELATED,
}
