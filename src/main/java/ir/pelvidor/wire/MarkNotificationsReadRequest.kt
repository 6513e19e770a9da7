/*
 * Serializable request in which the ids and all fields both default to null.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
public data class MarkNotificationsReadRequest(
  public val ids: List<String>? = null,
  public val all: Boolean? = null,
)
