/*
 * Serializable enum whose constants are written and read as the SerialName strings.
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ListingCondition {
  @SerialName("new") NEW,
  @SerialName("like-new") LIKE_NEW,
  @SerialName("used") USED,
}
