/*
 * Builds a per-query Scorer that tokenizes the query once, then reuses those tokens to score each
 * title.
 */
package ir.pelvidor.text

/**
 * Wraps [relevance] into a per-query [Scorer].
 */
fun makeScorer(query: String): Scorer {
    val tokens = tokenize(query)
    return object : Scorer {
        override fun score(title: String): Int = relevance(tokens, title)
            // Both methods call relevance with the same tokens, so they return equal results for
            // any title.
            override fun tokenScore(title: String): Int = relevance(tokens, title)
    }
}
