/*
 * Contact details decoded by kotlinx.serialization, where absent keys leave fields null.
 */
package ir.pelvidor.parse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key second_phone fills secondPhone.
 */
@Serializable
data class TorobContactInfo(val phone: String? = null, @SerialName("second_phone") val secondPhone: String? = null,
                            val address: String? = null)
