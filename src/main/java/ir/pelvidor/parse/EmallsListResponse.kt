/*
 * Holds the decoded list response, reading its rows from the lstsearchresualt key.
 */
package ir.pelvidor.parse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmallsListResponse(
    @SerialName("lstsearchresualt") val rows: List<EmallsListRow?>? = null,
)
