/*
 * Wire enum of watch statuses, each sent and read as the lowercase string in its SerialName.
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PriceWatchStatus {
    @SerialName("active") ACTIVE,
    @SerialName("fired") FIRED,
    @SerialName("expired") EXPIRED,
    @SerialName("cancelled") CANCELLED,
}
