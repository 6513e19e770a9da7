/*
 * Holds an optional address and phone list, plus an out-of-budget flag that defaults to false.
 */
package ir.pelvidor.sources

internal class TierRead(
    val address: String? = null,
    val phones: List<String>? = null,
    val outOfBudget: Boolean = false,
)
