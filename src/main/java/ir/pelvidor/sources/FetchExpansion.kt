package ir.pelvidor.sources

import ir.pelvidor.parse.InStoreRow
import ir.pelvidor.parse.RankedProduct

// Fetch the in-store offers of one ranked product for the city.
internal suspend fun fetchExpansion(
    s: TorobSource, product: RankedProduct, cityId: String,
    o: SourceOpts, deadline: Long, recency: String,
): List<InStoreRow>? = s.fetchInStoreOffers(product, cityId, o, deadline, recency)
