package ir.pelvidor.parse

/** A candidate shop with its host, page URL and title. */
data class CandidateShop(
    val host: String,
    val url: String,
    val title: String,
    val redirect: Boolean = false,
)
