/*
 * Enumerates agent platforms, serialized as lowercase "desktop" or "android" strings.
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AgentPlatform {
    @SerialName("desktop") DESKTOP,
    @SerialName("android") ANDROID,
}
