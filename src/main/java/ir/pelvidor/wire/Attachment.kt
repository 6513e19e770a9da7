/*
 * Defines the serializable attachment variants, each tagged in serialized form by its SerialName
 * so kotlinx.serialization can pick the matching subclass when decoding.
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface Attachment {
    @Serializable
    @SerialName("html")
    data class Html(
        val content: String,
        val title: String? = null,
    ) : Attachment

    /**
     * Only query and quotes are required; the nullable fields default to null, so input lacking
     * them still decodes.
     */
    @Serializable
    @SerialName("price_quotes")
    data class PriceQuotes(
        val query: String,
        val quotes: List<PriceQuote>,
        val title: String? = null,
        val searchedQuery: String? = null,
        val partial: Boolean? = null,
        val watchCategory: PriceWatchCategory? = null,
    ) : Attachment

    @Serializable
    @SerialName("service_providers")
    data class ServiceProviders(
        val query: String,
        val providers: List<ServiceProvider>,
        val title: String? = null,
        val city: String? = null,
        val rateCard: ServiceRateCard? = null,
        val partial: Boolean? = null,
    ) : Attachment

    /**
     * Carries no data, so its serialized form holds only the discriminator.
     */
    @Serializable
    @SerialName("__unknown__")
    data object Unknown : Attachment
}
