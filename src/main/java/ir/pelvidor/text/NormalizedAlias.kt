/*
 * Holds an alias's tokens together with a separate len value.
 */
package ir.pelvidor.text

internal class NormalizedAlias(val tokens: List<AliasToken>, val len: Int)
