package ir.pelvidor.sources

/**
 * A cookie pre-seeded into the browser's cookie store before navigating. The
 * [domain] is given explicitly and may be absent.
 */
data class SeedCookie(
    val url: String,
    val name: String,
    val value: String,
    val domain: String? = null,
)
