package ir.pelvidor.sources

import ir.pelvidor.parse.InStoreRow

// Order for the in-store rows, cheapest first.
internal val byPrice: Comparator<InStoreRow> =
    Comparator { a, b -> compareValues(a.quote.price, b.quote.price) }
