/*
 * A kotlinx-serializable enum whose single constant is encoded as the string services.
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class CrawlServiceKind {
    @SerialName("services") SERVICES,
}
