package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Chat locales (fa/en/ar), serialized under their lowercase [SerialName]s.
 */
@Serializable
enum class ChatLocale {
    /**
     * Only these lowercase codes decode; "FA" or any other language code is rejected by default.
     */
    @SerialName("fa") FA,
    @SerialName("en") EN,
    @SerialName("ar") AR,
}
