package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * Request body for creating a price watch.
 *
 * @property mode Optional; omitted from the payload when null.
 * @property pageUrl Optional; omitted from the payload when null.
 * @property locale Optional; omitted from the payload when null.
 */
@Serializable
public data class CreateWatchRequest(
  val query: String,
  val category: PriceWatchCategory,
  val targetPrice: Long,
  val currency: Currency,
  val baselinePrice: Long,
  val days: Long,
  val mode: PriceWatchMode? = null,
  val pageUrl: String? = null,
  val locale: ChatLocale? = null,
)
