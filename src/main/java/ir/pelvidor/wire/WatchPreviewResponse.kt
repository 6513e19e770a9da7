/*
 * Immutable kotlinx-serializable record of a preview result, pairing a baseline price with its
 * currency.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * Only image has a default, so input missing any other field fails to decode.
 */
@Serializable
public data class WatchPreviewResponse(
    val query: String,
    val title: String,
    val baselinePrice: Long,
    val currency: Currency,
    val site: String,
    val finalUrl: String,
    val image: String? = null,
)
