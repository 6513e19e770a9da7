package ir.pelvidor.sources

import ir.pelvidor.net.CrawlLogCollector
import ir.pelvidor.wire.CrawlDepth
import ir.pelvidor.wire.CrawlListingKind
import ir.pelvidor.wire.CrawlSearchParam
import ir.pelvidor.wire.CrawlSourceStatus
import ir.pelvidor.wire.CrawlVehicleKind

/**
 * Options for one source fetch call.
 */
data class SourceOpts(
    val limit: Int,
    val timeoutMs: Long,
    val onProgress: ((label: String, status: CrawlSourceStatus) -> Unit)? = null,
    val log: CrawlLogCollector? = null,
    val depth: CrawlDepth? = null,
    val vehicleKind: CrawlVehicleKind? = null,
    val listingKind: CrawlListingKind? = null,
    val cityId: String? = null,
    /** Torob city id, distinct from [cityId]. */
    val torobCityId: String? = null,
    val onCityCovered: ((cityId: String) -> Unit)? = null,
    val divarForm: String? = null,
    val onDivarEcho: ((echo: String) -> Unit)? = null,
    val searchParams: List<CrawlSearchParam>? = null,
    val onFiltered: (() -> Unit)? = null,
    /** Null = no location allowance. See [LocationBudget]. */
    val location: LocationBudget? = null,
)
