package ir.pelvidor.sources

import ir.pelvidor.parse.InStoreRow
import ir.pelvidor.parse.RankedProduct

// Fetch the in-store offers of one ranked product for the city.
internal suspend fun fetchExpansion(
    source: TorobSource, product: RankedProduct, cityId: String,
    opts: SourceOpts, deadline: Long, recency: String,
): List<InStoreRow>? = source.fetchInStoreOffers(product, cityId, opts, deadline, recency)
