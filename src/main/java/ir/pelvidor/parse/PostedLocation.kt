package ir.pelvidor.parse

/**
 * Posting metadata: when the item was posted and where.
 */
data class PostedLocation(val postedAt: String? = null, val location: String? = null)
