package ir.pelvidor.sources

import ir.pelvidor.net.CrawlLogCollector
import ir.pelvidor.parse.searchParamsFor
import ir.pelvidor.wire.CrawlRequest
import ir.pelvidor.wire.CrawlResult
import ir.pelvidor.wire.CrawlSourceReport
import ir.pelvidor.wire.CrawlSourceStatus
import ir.pelvidor.wire.CrawlStepReport
import ir.pelvidor.wire.PartnerPageResult
import ir.pelvidor.wire.PriceQuote
import ir.pelvidor.wire.PriceQuoteSource

import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Crawler orchestration constants and helpers.
 */

/** JSON source wall-clock budget (ms). */
const val JSON_SOURCE_BUDGET_MS: Long = 20_000

/** Server-held margin (ms). */
const val SERVER_MARGIN_MS: Long = 12_000

/** Abort grace period (ms). */
const val ABORT_GRACE_MS: Long = 2_000

/** Step cap per source. */
private const val MAX_STEPS_PER_SOURCE = 40

/** The fast sources crawled together. */
internal val FAST_SOURCES: Set<PriceQuoteSource> = setOf(
    PriceQuoteSource.DIGIKALA, PriceQuoteSource.BAMA, PriceQuoteSource.DIVAR, PriceQuoteSource.HAMRAH,
)

/** Self-paced sources. */
internal val SELF_PROGRESS_SOURCES: Set<PriceQuoteSource> = setOf(
    PriceQuoteSource.TOROB, PriceQuoteSource.EMALLS,
)

/** The optional source. */
internal val OPTIONAL_SOURCES: Set<PriceQuoteSource> = setOf(PriceQuoteSource.GOOGLE)

/** Monotonic clock in milliseconds. */
internal fun monotonicMs(): Long = System.nanoTime() / 1_000_000

/** Serialized (wire) name of a [PriceQuoteSource]. */
fun wireName(source: PriceQuoteSource): String =
    PriceQuoteSource.serializer().descriptor.getElementName(source.ordinal)

/**
 * Wire names of the [filtered] sources that also appear in [delivered], in [filtered] order;
 * null when there are none.
 */
fun filteredSourcesOf(
    filtered: Set<PriceQuoteSource>,
    delivered: Map<PriceQuoteSource, List<PriceQuote>>,
): List<String>? =
    filtered.filter { delivered.containsKey(it) }.map { wireName(it) }.takeIf { it.isNotEmpty() }

/**
 * Parallel source orchestrator. Runs each requested marketplace source, gathers per-source reports, and delegates the
 * deep partner dig to the injected [PartnerSource].
 */
class Crawler(sources: List<CrawlSource>, private val partnerSource: PartnerSource) {
  /**
   * associateBy keeps the last source when two share a name.
   */
  private val sources: Map<PriceQuoteSource, CrawlSource> = sources.associateBy { it.name }

  /** Marketplace sources this crawler can actually run — the subset of [PriceQuoteSource] backed by a [CrawlSource]. */
  val supported: List<PriceQuoteSource>
    get() = sources.keys.toList()

  suspend fun run(
    req: CrawlRequest,
    onProgress: ((SourceProgress) -> Unit)? = null,
    log: CrawlLogCollector? = null,
    partnerBodies: MutableMap<String, ByteArray>? = null,
  ): CrawlResult {
    val crawlStartedAt = monotonicMs()
    fun emit(update: SourceProgress) {
      // A throwing progress callback must not fail a source. Some emits run under the ledger lock.
      runCatching { onProgress?.invoke(update) }
    }

    // A service-kind request runs the Divar service crawl instead of the price crawl.
    if (req.serviceKind != null) return runServiceCrawl(req, ::emit, crawlStartedAt, log)

    // An empty source list means the same as none: run every supported source.
    val sourceList = req.sources?.takeIf { it.isNotEmpty() } ?: this.sources.keys.toList()
    // limit is a Long on the wire and defaults to 8 quotes.
    val limit = (req.limit ?: 8L).toInt()
    // Per-source budget: the request timeout less a 12s margin, at least 5s.
    val sourceBudget = maxOf(5_000L, (req.timeoutMs ?: 120_000L) - SERVER_MARGIN_MS)
    // Shared ledger so the hard deadline settles *every* source, even one stuck past its own budget.
    // Lock-guarded because the hard-deadline path force-settles sources that may still be running.
    val ledger = Ledger(sourceList)
    // One location budget per search, shared across sources, sized by depth.
    val budget = locationBudget(req.depth)
    // City id a source reports covering; kept only when it matches the requested Torob city.
    val cityCovered = AtomicReference<String?>(null)
    // Only a slug equal to the requested Torob city is kept. With no torobCityId requested,
    // cityCovered stays null.
    val onCityCovered: (String) -> Unit = { slug ->
      if (slug == req.torobCityId) cityCovered.set(slug)
    }
    // Divar's listing echo; stays null unless a source reports one.
    val divarEcho = AtomicReference<String?>(null)
    val onDivarEcho: (String) -> Unit = { echo ->
      divarEcho.set(echo)
    }
    // Sources that reported filtering at least one result (via onFiltered).
    val filtered = ConcurrentHashMap.newKeySet<PriceQuoteSource>()

    // SupervisorJob() has no parent, so the caller's Job no longer reaches these jobs. Caller
    // cancellation gets to them only through the explicit scope.cancel calls, and one failing job
    // doesn't cancel its siblings.
    val scope = CoroutineScope(currentCoroutineContext() + SupervisorJob())
    val jobs = mutableListOf<Job>()
    // Partner results from all targets accumulate here; synchronized because partner jobs run concurrently.
    val partnerPages = Collections.synchronizedList(mutableListOf<PartnerPageResult>())
    try {
      for (source in sourceList) {
        jobs += scope.launch {
          runSource(source, req, limit, sourceBudget, log, ::emit, ledger, budget, onCityCovered, onDivarEcho) { filtered.add(source) }
        }
      }

      // Each partner dig runs as its own job under the same SupervisorJob, so the hard deadline cancels it like any
      // search and one failure doesn't cancel the others.
      for (target in req.partners.orEmpty()) {
        jobs += scope.launch {
          // Partner digs report progress under GOOGLE, with the target label as the step.
          emit(SourceProgress(PriceQuoteSource.GOOGLE, CrawlSourceStatus.SEARCHING, label = target.label))
          val outcome = partnerSource.fetch(target)
          partnerPages += outcome.result
          // Hand the captured body up when the caller passed a map for it.
          outcome.bodyGzip?.let { partnerBodies?.put(target.id, it) }
          emit(
            SourceProgress(
              PriceQuoteSource.GOOGLE,
              if (outcome.result.ok) CrawlSourceStatus.DONE else CrawlSourceStatus.ERROR,
              label = target.label,
            ),
          )
        }
      }

      // Deadline: whatever hasn't finished by sourceBudget plus a small grace is left to the forced settle below, so the crawl
      // returns a *partial* result, not a wedge.
      withTimeoutOrNull(ABORT_GRACE_MS + sourceBudget) { jobs.joinAll() }
    } catch (e: Throwable) {
      // joinAll or the deadline wait threw, typically because the caller was cancelled. Cancel the
      // unparented jobs so they don't outlive run.
      scope.cancel()
      throw e
    }

    // Snapshots taken under the ledger lock once every source is settled.
    val bySource: Map<PriceQuoteSource, List<PriceQuote>>
    val reports: List<CrawlSourceReport>
    val failed: Set<PriceQuoteSource>
    // Settle whatever's still outstanding — report + ERROR + failed — so no requested source is ever silently dropped.
    try {
    synchronized(ledger.lock) {
      // Everything still outstanding here missed the deadline. It reports 0 quotes, not ok, and
      // "deadline exceeded".
      for (source in ledger.outstanding.toList()) {
        ledger.failed += source
        val timing = ledger.timings[source]
        val elapsed = timing?.let { monotonicMs() - it.first }
        // Sealing closes any still-open step as unfinished.
        val steps = timing?.second?.seal()
        ledger.reports += CrawlSourceReport(source, 0, false, "deadline exceeded", durationMs = elapsed, steps = steps)
        // Self-progress sources report their own status.
        if (source !in SELF_PROGRESS_SOURCES) emit(SourceProgress(source, CrawlSourceStatus.ERROR))
      }
      // With outstanding emptied, any search still running loses its later settle. Its late result
      // can't add a second report or change the snapshots.
      ledger.outstanding.clear()
      // Copies taken under the lock, so building the result outside it can't race a late writer.
      bySource = HashMap(ledger.bySource)
      reports = ledger.reports.toList()
      failed = HashSet(ledger.failed)
    }
    } catch (e: Throwable) {
      scope.cancel()
      throw e
    }

    // Stops sources still running past the deadline. They were already force-settled, so their
    // outcome is discarded.
    scope.cancel()

    return CrawlResult(
      id = req.id,
      quotes = interleave(sourceList, bySource, limit),
      partial = isPartial(sourceList, failed),
      sources = reports,
      elapsedMs = monotonicMs() - crawlStartedAt,
      // One entry per partner target; null when there are none.
      partnerPages = synchronized(partnerPages) { partnerPages.toList() }.takeIf { it.isNotEmpty() },
      torobCityCovered = cityCovered.get(),
      divarEcho = divarEcho.get(),
      filteredSources = filteredSourcesOf(filtered, bySource),
    )
  }

  private suspend fun runSource(
    source: PriceQuoteSource,
    req: CrawlRequest,
    limit: Int,
    sourceBudget: Long,
    log: CrawlLogCollector?,
    emit: (SourceProgress) -> Unit,
    ledger: Ledger,
    location: LocationBudget,
    onCityCovered: (String) -> Unit,
    onDivarEcho: (String) -> Unit,
    onFiltered: () -> Unit,
  ) {
    val impl = sources[source]
    if (impl == null) {
      settle(ledger, source) { ledger.failed += source; ledger.reports += CrawlSourceReport(source, 0, false, "unsupported") }
      return
    }
    // Sources in SELF_PROGRESS_SOURCES emit their own per-step statuses, so the generic emits are skipped for them.
    val selfProgress = source in SELF_PROGRESS_SOURCES
    // Per-source step ledger: records the step statuses the source reports, for the source's report.
    val stepLedger = StepLedger()
    val started = monotonicMs()
    // Publish the started time eagerly so the hard-deadline path can time a source that never settles.
    synchronized(ledger.lock) { ledger.timings[source] = started to stepLedger }
    // Step progress is wired only for self-progress sources; each step is recorded and forwarded to emit.
    val siteProgress: ((String, CrawlSourceStatus) -> Unit)? = if (selfProgress) { label, status ->
      stepLedger.record(label, status)
      emit(SourceProgress(source, status, label = label))
    } else null
    if (!selfProgress) emit(SourceProgress(source, CrawlSourceStatus.SEARCHING))
    val budget = budgetFor(source, sourceBudget)
    fun recordFailure(detail: String) {
      if (settle(ledger, source) {
        ledger.failed += source
        ledger.reports += CrawlSourceReport(source, 0, false, detail, durationMs = monotonicMs() - started, steps = stepLedger.seal())
      }) {
        if (!selfProgress) emit(SourceProgress(source, CrawlSourceStatus.ERROR))
      }
    }
    try {
      val quotes = withTimeout(budget) {
        impl.search(
          req.query,
          SourceOpts(
            limit,
            budget,
            siteProgress,
            log,
            depth = req.depth,
            vehicleKind = req.vehicleKind,
            listingKind = req.listingKind,
            cityId = req.cityId,
            torobCityId = req.torobCityId,
            onCityCovered = onCityCovered,
            divarForm = req.divarForm,
            onDivarEcho = onDivarEcho,
            searchParams = searchParamsFor(req.searchParams, wireName(source)),
            onFiltered = onFiltered,
            location = location,
          ),
        )
      }
      // The hard deadline may have force-settled this source under us; only the path that wins `settle` emits the DONE.
      if (settle(ledger, source) {
        ledger.bySource[source] = quotes
        ledger.reports += CrawlSourceReport(source, quotes.size.toLong(), true, durationMs = monotonicMs() - started, steps = stepLedger.seal())
      }) {
        if (!selfProgress) emit(SourceProgress(source, CrawlSourceStatus.DONE, count = quotes.size))
      }
    } catch (e: TimeoutCancellationException) {
      // TimeoutCancellationException extends CancellationException, so this catch has to come
      // before the generic cancellation rethrow. Otherwise a source's own timeout would escape as
      // a cancellation.
      recordFailure("deadline exceeded")
    } catch (e: CancellationException) {
      // Other cancellations, such as the scope being cancelled, propagate. The source is left for
      // the forced settle to report.
      throw e
    } catch (e: Throwable) {
      recordFailure(e.message ?: e.toString())
    }
    // Runs after a settled success or failure. A cancelled source rethrows above and skips this
    // flush.
    runCatching { log?.flushSource(source) }
  }

  /**
   * Run a service-provider discovery crawl: dispatch to the (single) Divar source, push live progress, and return its
   * list as [CrawlResult.providers]. Shares the deadline ceiling, the progress emitter, and the log collector with
   * [run]'s price path — but no partners and no interleaving. A source error becomes a failed report, not a thrown
   * exception.
   */
  private suspend fun runServiceCrawl(
    req: CrawlRequest,
    emit: (SourceProgress) -> Unit,
    crawlStartedAt: Long,
    log: CrawlLogCollector?,
  ): CrawlResult {
    val source = PriceQuoteSource.DIVAR
    val limit = (req.limit ?: 8L).toInt()
    // Same budget as the price path, e.g. the default 120000 minus 12000 gives 108000, and
    // timeoutMs 10000 floors at 5000. No FAST_SOURCES cap and no grace apply here.
    val sourceBudget = maxOf(5_000L, (req.timeoutMs ?: 120_000L) - SERVER_MARGIN_MS)
    val started = monotonicMs()
    // The Divar entry must also be a ServiceSource; otherwise the crawl fails as "unsupported"
    // without a SEARCHING emit.
    val impl = sources[source] as? ServiceSource ?: return runServiceCrawlFailed(req, source, started, crawlStartedAt, "unsupported")
    emit(SourceProgress(source, CrawlSourceStatus.SEARCHING))
    try {
      val providers = withTimeout(sourceBudget) {
        impl.searchServices(req.query, SourceOpts(limit, sourceBudget, log = log, cityId = req.cityId))
      }
      emit(SourceProgress(source, CrawlSourceStatus.DONE, count = providers.size))
      return CrawlResult(
        id = req.id,
        quotes = emptyList(),
        providers = providers,
        sources = listOf(CrawlSourceReport(source, providers.size.toLong(), true, durationMs = monotonicMs() - started)),
        elapsedMs = monotonicMs() - crawlStartedAt,
      )
    } catch (e: TimeoutCancellationException) {
      emit(SourceProgress(source, CrawlSourceStatus.ERROR))
      return runServiceCrawlFailed(req, source, started, crawlStartedAt, "deadline exceeded")
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      emit(SourceProgress(source, CrawlSourceStatus.ERROR))
      return runServiceCrawlFailed(req, source, started, crawlStartedAt, e.message ?: e.toString())
    } finally {
      runCatching { log?.flushSource(source) }
    }
  }

  private fun runServiceCrawlFailed(
    req: CrawlRequest,
    source: PriceQuoteSource,
    started: Long,
    crawlStartedAt: Long,
    detail: String,
  ): CrawlResult = CrawlResult(
    id = req.id,
    quotes = emptyList(),
    providers = emptyList(),
    partial = true,
    sources = listOf(CrawlSourceReport(source, 0, false, detail, durationMs = monotonicMs() - started)),
    elapsedMs = monotonicMs() - crawlStartedAt,
  )

  /**
   * Settle [source] at most once across the hard-deadline and completion paths. Removes the source from
   * [Ledger.outstanding] and runs [block] (the ledger writes) under the ledger lock, so whichever path wins the removal
   * owns the source's report + emit and the loser backs off. Returns whether this call was that winner.
   */
  private fun settle(ledger: Ledger, source: PriceQuoteSource, block: Ledger.() -> Unit): Boolean =
    synchronized(ledger.lock) {
      // Only the first caller to remove the source runs its ledger writes. The later caller (a
      // late completion or the forced settle) gets false and must neither report nor emit.
      if (!ledger.outstanding.remove(source)) return@synchronized false
      block(ledger)
      true
    }

  /** Sources in FAST_SOURCES get a 20s ceiling so one hang never holds the crawl for the full budget. */
  private fun budgetFor(source: PriceQuoteSource, sourceBudget: Long): Long =
    if (source in FAST_SOURCES) minOf(sourceBudget, JSON_SOURCE_BUDGET_MS) else sourceBudget

  /**
   * Round-robin the per-source lists into one ranked list: take the top item from each source in plan order, then the
   * second from each, and so on — so every source's best appears before anyone's second pick. Dedupes by URL and caps at [limit].
   */
  private fun interleave(
    requested: List<PriceQuoteSource>,
    bySource: Map<PriceQuoteSource, List<PriceQuote>>,
    limit: Int,
  ): List<PriceQuote> {
    // Sources with no quotes are dropped, so the round loop only visits lists that can contribute.
    val lists = requested.mapNotNull { bySource[it]?.takeIf { list -> list.isNotEmpty() } }
    // A null URL is a key too, so only the first quote without a URL is kept.
    val seen = mutableSetOf<String?>()
    val out = mutableListOf<PriceQuote>()
    // For example, lists of sizes 3 and 1 give 3 rounds.
    val rounds = lists.maxOfOrNull { it.size } ?: 0
    for (round in 0 until rounds) {
      if (out.size >= limit) break
      for (list in lists) {
        if (round >= list.size || out.size >= limit) continue
        val quote = list[round]
        // A duplicate URL is skipped without taking a slot. For example, A=[a1,a2], B=[b1] with
        // limit 2 gives a1,b1, and fewer than limit come back when duplicates exhaust the lists.
        if (seen.add(quote.url)) out += quote
      }
    }
    return out
  }

  /**
   * A crawl is partial when more than half of the REQUIRED sources failed; sources in OPTIONAL_SOURCES never make a
   * crawl look partial.
   */
  private fun isPartial(requested: List<PriceQuoteSource>, failed: Set<PriceQuoteSource?>): Boolean {
    val required = requested.filterNot { it in OPTIONAL_SOURCES }
    if (required.isEmpty()) return false
    // For example, 2 of 3 required failed gives 4 > 3, partial. 2 of 4 failed gives 4 > 4, not
    // partial. Only OPTIONAL_SOURCES requested is never partial.
    return required.count { it in failed } * 2 > required.size
  }

  /**
   * Mutable accumulators shared by the per-source jobs and the hard-deadline path. Every field is touched only under
   * [lock].
   */
  private class Ledger(requested: List<PriceQuoteSource>) {
    val lock = Any()
    val reports = mutableListOf<CrawlSourceReport>()
    val bySource = HashMap<PriceQuoteSource, List<PriceQuote>>()
    val failed = HashSet<PriceQuoteSource>()
    /**
     * Insertion order keeps forced reports in request order. A source requested twice is settled
     * only once, and the duplicate job loses settle.
     */
    val outstanding = LinkedHashSet(requested)

    /** Start time + step ledger per source, for the hard-deadline path's forced report. */
    val timings = HashMap<PriceQuoteSource, Pair<Long, StepLedger?>>()
  }

  /** Records how long each step a source reports takes, from SEARCHING to its outcome. */
  class StepLedger(private val now: () -> Long = ::monotonicMs) {
    private val lock = Any()
    private val done = mutableListOf<CrawlStepReport>()
    private val open = LinkedHashMap<String, Long>()

    fun record(label: String, status: CrawlSourceStatus) {
      synchronized(lock) {
        if (status != CrawlSourceStatus.SEARCHING) {
          // An outcome closes the open step; the close time becomes its end.
          val start = open.remove(label) ?: return
          // Past MAX_STEPS the step is still closed but not recorded.
          if (done.size < MAX_STEPS) done += CrawlStepReport(label, now() - start, status == CrawlSourceStatus.DONE)
          return
        }
        // A repeated SEARCHING for an open label keeps the first start time.
        open.putIfAbsent(label, now())
      }
    }

    /** Snapshot the steps, closing any still-open one at seal time as failed and "unfinished". */
    fun seal(): List<CrawlStepReport>? = synchronized(lock) {
      val end = now()
      for ((label, start) in open) {
        // Open steps beyond the cap are dropped and then cleared with the rest.
        if (done.size >= MAX_STEPS) break
        done += CrawlStepReport(label, end - start, ok = false, error = "unfinished")
      }
      open.clear()
      // Null, not an empty list, when no step was recorded.
      done.toList().takeIf { it.isNotEmpty() }
    }

    /** Upper bound on captured steps per source — entries past it are dropped. */
    private companion object { const val MAX_STEPS = 40 }
  }
}
