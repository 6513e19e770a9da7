/*
 * Pairs a required name with an optional image that defaults to null.
 */
package ir.pelvidor.parse

data class TorobBase(
    val name: String,
    val image: String? = null,
)
