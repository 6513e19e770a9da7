package ir.pelvidor.sources

/**
 * The shared page-side scripts, loaded from this module's resources (copied in
 * from `packages/shared/js/` by the Gradle build).
 */
object InjectedScripts {
    private const val RESOURCE_DIR = "ppf-js"

    /**
     * Each script is read once, on first access, so a missing resource fails then rather than at
     * startup.
     */
    val SHOP_READY: String by lazy { load("shop-ready.js") }
    val SHOP_EXTRACT: String by lazy { load("shop-extract.js") }
    val SERP_READY: String by lazy { load("serp-ready.js") }
    val SERP_EXTRACT: String by lazy { load("serp-extract.js") }

    /** All scripts keyed by their resource filename. */
    val ALL: Map<String, String> get() = mapOf(
        "shop-ready.js" to SHOP_READY,
        "shop-extract.js" to SHOP_EXTRACT,
        "serp-ready.js" to SERP_READY,
        "serp-extract.js" to SERP_EXTRACT,
    )

    /**
     * Text is trimmed, and an absent resource raises an error instead of yielding an empty script.
     */
    private fun load(name: String): String =
        InjectedScripts::class.java.getResourceAsStream("/$RESOURCE_DIR/$name")
            ?.bufferedReader()?.use { it.readText() }?.trim()
            ?: error("missing injected script '$name' — Gradle copies packages/shared/js into this module's resources")
}
