/*
 * Holds a price watch as serializable data: the query with its target and baseline prices, its
 * status and expiry, and optional details of the latest check and of when it fired.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * Each nullable property defaults to null, so kotlinx.serialization can decode input that lacks
 * those fields, while every field without a default must be present.
 */
@Serializable
data class PriceWatch(
    val id: String,
    val query: String,
    val category: PriceWatchCategory,
    val targetPrice: Long,
    val currency: Currency,
    val baselinePrice: Long,
    val checks: Long,
    val status: PriceWatchStatus,
    val expiresAt: String,
    val createdAt: String,
    val mode: PriceWatchMode? = null,
    val pageUrl: String? = null,
    val site: String? = null,
    val lastPrice: Long? = null,
    val lastCheckedAt: String? = null,
    val stalled: Boolean? = null,
    val firedAt: String? = null,
    val firedPrice: Long? = null,
    val firedUrl: String? = null,
    val firedSite: String? = null,
)
