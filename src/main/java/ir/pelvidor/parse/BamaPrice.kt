/*
 * Keeps price as a raw JSON primitive, accepting number or string forms.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class BamaPrice(
    val type: String? = null,
    val price: JsonPrimitive? = null
)
