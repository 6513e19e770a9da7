/*
 * Holds one alias token's text together with its TokenRule.
 */
package ir.pelvidor.text

internal class AliasToken(val text: String, val rule: TokenRule)
