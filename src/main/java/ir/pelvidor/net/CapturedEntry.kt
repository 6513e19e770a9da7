package ir.pelvidor.net

import ir.pelvidor.wire.CrawlHttpLogEntry

/**
 * One captured event: the wire log entry plus its captured bytes, carried
 * separately so they can be attached to the payload under their own field.
 */
class CapturedEntry(
    val entry: CrawlHttpLogEntry,
    /** Stored gzip bytes, or null when the event carries no body. */
    val bodyGzip: ByteArray?,
)
