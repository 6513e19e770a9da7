/*
 * Serializable wrapper for a car list; an absent list field decodes to null.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
data class HamrahCars(
    val list: List<HamrahCar>? = null,
)
