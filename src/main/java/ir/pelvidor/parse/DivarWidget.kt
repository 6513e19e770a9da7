/*
 * Serializable widget: a type string plus its data, each null when omitted.
 */
package ir.pelvidor.parse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DivarWidget(
    @SerialName("widget_type") val widgetType: String? = null,
    val data: DivarWidgetData? = null
)
