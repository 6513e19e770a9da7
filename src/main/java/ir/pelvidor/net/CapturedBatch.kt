package ir.pelvidor.net

/**
 * One upload batch: the captured events of one operation ([crawlId]),
 * with a per-operation sequence number [seq].
 */
class CapturedBatch(
    val crawlId: String,
    val seq: Long,
    val entries: List<CapturedEntry>,
)
