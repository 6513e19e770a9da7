package ir.pelvidor.android.ui.chat

import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.PriceWatchCategory
import ir.pelvidor.wire.PriceWatchMode

/**
 * Everything a brand-new watch needs to exist.
 *
 * [baselinePrice] is kept apart from [targetPrice]. [pageUrl] is optional and
 * absent by default.
 */
data class NewWatch(
    val query: String,
    val category: PriceWatchCategory,
    val targetPrice: Long,
    val baselinePrice: Long,
    val currency: Currency,
    val days: Int,
    val mode: PriceWatchMode = PriceWatchMode.MARKET,
    val pageUrl: String? = null,
)
