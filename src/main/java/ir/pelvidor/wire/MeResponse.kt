/*
 * Serializable response that wraps a single PublicUser under the user key.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
public data class MeResponse(
  public val user: PublicUser,
)
