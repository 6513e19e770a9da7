package ir.pelvidor.net

import ir.pelvidor.wire.CrawlHttpLogEntry
import ir.pelvidor.wire.CrawlLogHttpKind
import ir.pelvidor.wire.PriceQuoteSource
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.zip.GZIPOutputStream

const val MAX_BODY_BYTES = 4 * 1024 * 1024

const val MAX_REQUEST_BODY_CHARS = 16 * 1024

const val MAX_BATCH_ENTRIES = 50

const val MAX_BATCH_GZIP_BYTES = 5 * 1024 * 1024

/**
 * Returns null instead of throwing, so the entry is kept without a body.
 */
fun gzipOrNull(raw: ByteArray): ByteArray? = runCatching {
    val out = ByteArrayOutputStream()
    GZIPOutputStream(out).use { it.write(raw) }
    out.toByteArray()
}.getOrNull()

/**
 * Decorator over an [HttpFetcher] that captures each request/response into an
 * in-memory buffer (one per [PriceQuoteSource]) and hands them per source to
 * [emit] in batches, with response bodies gzipped. Capture is strictly
 * best-effort: failures are swallowed and never affect the underlying fetch or
 * delivery.
 *
 * @param emit called with each batch; the caller is responsible for uploading.
 *             Invoked via [flushSource]/[flushAll].
 */
class CrawlLogCollector(
    private val crawlId: String,
    private val delegate: HttpFetcher,
    private val emit: (CapturedBatch) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
) : HttpFetcher {

    private var seq = 0L

    private val lock = Any()
    // Insertion order means flushAll ships sources in the order they were first pushed.
    private val buffers = LinkedHashMap<PriceQuoteSource, MutableList<CapturedEntry>>()

    // This override passes straight through and records nothing; only the overload taking LogMeta
    // captures.
    override suspend fun fetch(request: FetchRequest): FetchResponse = delegate.fetch(request)

    suspend fun fetch(request: FetchRequest, meta: LogMeta): FetchResponse {
        val start = now()
        val res = try {
            delegate.fetch(request)
        } catch (t: Throwable) {
            // A failed fetch is still logged, with ok=false and the error text, then rethrown so
            // callers see the original exception.
            push(base(request, meta, start, ok = false).copy(error = t.message ?: t.toString()), null)
            throw t
        }
        // Only the first MAX_BODY_BYTES are kept for gzip. bodyBytes still reports the full size,
        // so a 6 MiB body logs 6291456 with truncated=true.
        val raw = if (res.bytes.size > MAX_BODY_BYTES) res.bytes.copyOf(MAX_BODY_BYTES) else res.bytes
        val entry = base(request, meta, start, ok = res.ok).copy(
            status = res.status.toLong(),
            bodyBytes = res.bytes.size.toLong(),
            truncated = raw.size < res.bytes.size,
            contentType = res.contentType,
            finalUrl = res.url.takeIf { it.isNotEmpty() && it != request.url },
        )
        // The response is returned unchanged whether or not capture succeeded.
        push(entry, gzipSafe(raw))
        return res
    }

    /**
     * Record a page loaded outside this fetcher into the same per-source buffer.
     */
    fun recordPage(rec: PageRecord) {
        // With null html, the entry has no body, bodyBytes 0 and no contentType.
        val body = rec.html?.toByteArray(Charsets.UTF_8)
        val raw = if (body != null && body.size > MAX_BODY_BYTES) body.copyOf(MAX_BODY_BYTES) else body
        push(
            CrawlHttpLogEntry(
                source = rec.source,
                kind = CrawlLogHttpKind.PAGE,
                phase = rec.phase,
                url = rec.url,
                method = "GET",
                ok = rec.ok,
                startedAt = Instant.ofEpochMilli(rec.startedAtMs).toString(),
                durationMs = rec.durationMs,
                label = rec.label,
                finalUrl = rec.finalUrl?.takeIf { it != rec.url },
                status = null,
                bodyBytes = body?.size?.toLong() ?: 0L,
                truncated = body != null && raw != null && raw.size < body.size,
                error = rec.error,
                contentType = if (rec.html != null) "text/html" else null,
            ),
            raw?.let { gzipSafe(it) },
        )
    }

    /** Ship and clear the buffer for a single source. */
    fun flushSource(source: PriceQuoteSource) {
        // The buffer is removed under the lock but shipped outside it, so emit never runs while
        // the lock is held.
        val entries = synchronized(lock) { buffers.remove(source) } ?: return
        if (entries.isNotEmpty()) ship(entries)
    }

    /** Ship and clear all buffers. */
    fun flushAll() {
        val all = synchronized(lock) {
            val copy = buffers.values.toList()
            buffers.clear()
            copy
        }
        all.forEach { if (it.isNotEmpty()) ship(it) }
    }

    /** Split a store's buffer into size-bounded batches and hand each to [emit]. */
    private fun ship(entries: List<CapturedEntry>) {
        var current = ArrayList<CapturedEntry>()
        var size = 0L
        fun emitCurrent() {
            if (current.isNotEmpty()) {
                val batchEntries = current
                current = ArrayList()
                size = 0L
                // Sequence numbers are shared across all sources, so batches from one collector
                // are numbered 1, 2, 3… without repeats.
                val n = synchronized(lock) { ++seq }
                // A failing emit drops that batch and carries on with the rest.
                runCatching { emit(CapturedBatch(crawlId, n, batchEntries)) }
            }
        }
        for (e in entries) {
            val gz = e.bodyGzip?.size?.toLong() ?: 0L
            // The isNotEmpty guard stops empty batches from going out. A single entry over the
            // gzip limit still ships, alone. With 51 small entries this yields batches of 50 and
            // 1.
            if (current.isNotEmpty() &&
                (current.size >= MAX_BATCH_ENTRIES || size + gz > MAX_BATCH_GZIP_BYTES)
            ) emitCurrent()
            current.add(e)
            size += gz
        }
        emitCurrent()
    }

    // The duration is measured when this is called, so for failures it covers the time until the
    // throw.
    private fun base(
        request: FetchRequest,
        meta: LogMeta,
        startedAtMs: Long,
        ok: Boolean,
    ) = CrawlHttpLogEntry(
        source = meta.source,
        kind = CrawlLogHttpKind.FETCH,
        phase = meta.phase,
        url = request.url,
        method = request.method.uppercase(),
        ok = ok,
        startedAt = Instant.ofEpochMilli(startedAtMs).toString(),
        durationMs = now() - startedAtMs,
        label = meta.label,
        bodyBytes = 0L,
        truncated = false,
        requestBody = request.body?.text?.take(MAX_REQUEST_BODY_CHARS),
    )

    private fun push(entry: CrawlHttpLogEntry, bodyGzip: ByteArray?) {
        // Any failure here loses only this log entry, never the fetch.
        runCatching {
            synchronized(lock) {
                buffers.getOrPut(entry.source) { mutableListOf() }.add(CapturedEntry(entry, bodyGzip))
            }
        }
    }

    private fun gzipSafe(raw: ByteArray): ByteArray? = gzipOrNull(raw)
}
