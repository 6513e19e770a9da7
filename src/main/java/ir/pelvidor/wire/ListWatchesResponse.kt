/*
 * Serializable response pairing a PriceWatch list with the maxActive and activeCount numbers.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
public data class ListWatchesResponse(
  public val watches: List<PriceWatch>,
  public val maxActive: Long,
  public val activeCount: Long,
)
