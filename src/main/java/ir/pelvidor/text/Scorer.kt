package ir.pelvidor.text

/** Per-query title scorer built by [makeScorer]. */
interface Scorer {
    /**
     * The makeScorer implementation returns the same value as score.
     */
    fun tokenScore(title: String): Int
    fun score(title: String): Int
}
