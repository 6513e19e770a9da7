/*
 * Serializable record of one service's rates for a city and site, fetched from a URL.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * Both band bounds default to null, so input that omits them still decodes.
 */
@Serializable
data class ServiceRateCard(

    val service: String,
    val city: String,
    val site: String,
    val url: String,
    val rates: List<ServiceRate>,
    
    val fetchedAt: String,
    val bandLow: Long? = null,
    val bandHigh: Long? = null,
)
