/*
 * Groups a name and URL with an optional referer, null by default.
 */
package ir.pelvidor.sources

internal class Tier(val name: String, val url: String, val referer: String? = null)
