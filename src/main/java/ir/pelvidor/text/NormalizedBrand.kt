/*
 * Pairs a CarBrand with its aliases in normalized form.
 */
package ir.pelvidor.text

internal class NormalizedBrand(val brand: CarBrand, val aliases: List<NormalizedAlias>)
