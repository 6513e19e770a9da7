package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Возможность агента — один метод, поддержку которого агент заявляет
 * в [AgentHandshake].
 */
@Serializable
enum class AgentCapability {
    /**
     * SerialName strings are the wire values, so renaming a constant keeps the encoding.
     */
    @SerialName("rates") RATES,

    @SerialName("probe") PROBE,

    @SerialName("listings") LISTINGS,

    @SerialName("watch") WATCH,

    @SerialName("services") SERVICES,
}
