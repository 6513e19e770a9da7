package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * A search-crawl job for [sources].
 *
 * Only [id] and [query] are required; every other field is optional and
 * defaults to null, and null fields are left out when encoding.
 *
 * @property id Job id.
 * @property query Search term.
 * @property sources Sources to crawl in this run.
 * @property limit Result cap.
 * @property timeoutMs Deadline in milliseconds.
 * @property collectLogs Whether to keep the crawl logs of this run.
 * @property depth Crawl depth.
 * @property vehicleKind Vehicle kind of the search.
 * @property listingKind Listing kind of the search.
 * @property serviceKind Service kind of the search.
 * @property cityId City id.
 * @property torobCityId Torob-specific city id.
 * @property partners Partner search targets.
 * @property divarForm Divar build form.
 * @property searchParams Per-source search parameters.
 */
@Serializable
public data class CrawlRequest(
    val id: String,
    val query: String,
    val sources: List<PriceQuoteSource>? = null,
    val limit: Long? = null,
    val timeoutMs: Long? = null,
    val collectLogs: Boolean? = null,
    val depth: CrawlDepth? = null,
    val vehicleKind: CrawlVehicleKind? = null,
    val listingKind: CrawlListingKind? = null,
    val serviceKind: CrawlServiceKind? = null,
    val cityId: String? = null,
    val torobCityId: String? = null,
    val partners: List<PartnerSearchTarget>? = null,
    val divarForm: String? = null,
    val searchParams: List<CrawlSourceSearchParams>? = null,
)
