/*
 * Wire enum of probe modes, serialized as "fetch" or "render".
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ProbeMode {
    @SerialName("fetch") FETCH,
    @SerialName("render") RENDER,
}
