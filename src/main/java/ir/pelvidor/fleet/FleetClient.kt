package ir.pelvidor.fleet

import io.socket.client.Ack
import io.socket.client.AckWithTimeout
import io.socket.client.IO
import io.socket.client.Socket
import ir.pelvidor.agent.AgentStateStore
import ir.pelvidor.agent.LoopLagMonitor
import ir.pelvidor.net.CapturedBatch
import ir.pelvidor.net.CrawlLogCollector
import ir.pelvidor.net.HttpFetcher
import ir.pelvidor.sources.Crawler
import ir.pelvidor.sources.PageScraper
import ir.pelvidor.sources.ProbeSource
import ir.pelvidor.sources.RatesSource
import ir.pelvidor.wire.AgentHealthReport
import ir.pelvidor.wire.AgentZeroResultReport
import ir.pelvidor.wire.CrawlProgressEvent
import ir.pelvidor.wire.CrawlRequest
import ir.pelvidor.wire.CrawlResult
import ir.pelvidor.wire.NotifyPush
import ir.pelvidor.wire.ProbeRequest
import ir.pelvidor.wire.ProbeResult
import ir.pelvidor.wire.RatesFetchResult
import ir.pelvidor.wire.RatesRequest
import ir.pelvidor.wire.wireJson
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Ack wait for a log post, and the bounded retry budget and delay when no ack
// arrives.
private const val LOG_ACK_TIMEOUT_MS = 20_000L
/**
 * At most three posts, so ack waiting totals at most 3 × 20 s = 60 s.
 */
private const val LOG_MAX_ATTEMPTS = 3
private const val LOG_RETRY_DELAY_MS = 2_000L

// Ack wait for a correlated result send.
private const val RESULT_ACK_TIMEOUT_MS = 10_000L

/**
 * Owns the Socket.IO connection to the `/crawl-fleet` namespace and runs each
 * `crawl` event through the local [Crawler]. Crawl progress and results, log
 * batches, notify pushes, rates and probe requests and health reports all ride
 * this one socket.
 */
class FleetClient(
    private val wsUrl: String,
    private val appVersion: String,
    private val crawler: Crawler,
    private val fetcher: HttpFetcher,
    private val scraper: PageScraper? = null,
    private val rates: RatesSource = RatesSource(fetcher, scraper),
    private val probe: ProbeSource = ProbeSource(fetcher, scraper),
    private val scope: CoroutineScope,
    store: AgentStateStore,
    /** Loop-lag monitor, sampled into health reports. */
    private val loopLag: LoopLagMonitor,
    /** In-app log sink. Default no-op. */
    private val logger: AgentLog = AgentLog {},
    /** Told whether crawl work is running. Default no-op. */
    private val busyListener: AgentBusyListener = AgentBusyListener {},
    /** Receives fleet notify pushes. Default no-op. */
    private val notifyListener: AgentNotifyListener = AgentNotifyListener {},
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private var socket: Socket? = null
    private var cookie: String? = null
    private val active = ConcurrentHashMap<String, Job>()
    @Volatile private var disconnects = 0L
    @Volatile private var lastDisconnectReason: String? = null
    private val inFlight = AtomicInteger(0)

    /** Crawl results the server has not yet acknowledged, kept in the agent state store. */
    private val undelivered = DurablePendingResults(store, now = now)
    /** Partner bodies per crawl id, held until the result delivery is acknowledged so a re-flush re-attaches them. */
    private val partnerBodies = ConcurrentHashMap<String, Map<String, ByteArray>>()
    /** When this client was created, for the health report's uptime. */
    private val startedAt = now()
    /** Times a socket that still reported connected was forcibly redialed. */
    @Volatile private var redials = 0L
    /** Log batches permanently dropped; an emitted batch is never re-sent. */
    @Volatile private var droppedLogBatches = 0L

    fun connect(cookie: String) {
        // Same cookie with a live socket is a no-op. A new cookie needs a fresh socket because the
        // cookie is sent in the handshake auth, which is fixed per socket.
        if (socket != null && this.cookie == cookie) return
        disconnect()
        this.cookie = cookie

        val options = IO.Options().apply {
            // Websocket only, with no polling fallback.
            transports = arrayOf("websocket")
            reconnection = true
            auth = handshakeAuth(cookie, appVersion, crawler.supported)
        }
        val s = IO.socket(URI.create("$wsUrl/crawl-fleet"), options)
        socket = s
        // Started on each new socket and stopped in disconnect(), so lag is sampled only while a
        // socket exists.
        loopLag.start(now())

        // On every (re)connect, flush undelivered results and report health.
        s.on(Socket.EVENT_CONNECT) { _ ->
            logger.log("connected ${s.id()}")
            flushResults()
            reportHealth()
        }
        s.on(Socket.EVENT_DISCONNECT) { args ->
            disconnects += 1
            lastDisconnectReason = args.firstOrNull()?.toString()
            logger.log(
                "disconnected $lastDisconnectReason (#$disconnects, " +
                    "loopLag=${loopLag.peekMaxLagMs()}ms, undelivered=${undelivered.size})",
            )
        }
        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            logger.log("connect_error ${args.firstOrNull()}")
        }

        // A crawl request; the result goes back through the ack (if any) and
        // the durable result queue.
        s.on("crawl") { args ->
            val req = args.firstOrNull() as? JSONObject ?: return@on
            // The ack is taken from the last argument; without one the result goes only through
            // the durable queue.
            val ack = args.lastOrNull() as? Ack
            runCatching { crawlRequestFrom(req) }
                .onSuccess { c -> handleCrawl(c, ack) }
                .onFailure { logger.log("undecodable crawl request: ${it.message}") }
        }

        // Rates request: fetched in the scope, answered through the ack.
        s.on("rates") { args ->
            val req = args.firstOrNull() as? JSONObject
            val ack = args.getOrNull(1) as? Ack
            val request = req?.let {
                runCatching { wireJson.decodeFromString(RatesRequest.serializer(), it.toString()) }.getOrNull()
            }
            if (request == null) {
                logger.log("rates request unreadable")
                // An unreadable request is still answered with an empty ack, so the server's
                // callback does not hang.
                ack?.call()
                return@on
            }
            scope.launch {
                val outcome = runCatching { rates.fetch(request) }.getOrElse {
                    logger.log("rates failed ${it.message}")
                    RatesSource.Outcome(
                        RatesFetchResult(request.id, emptyList(), error = it.message),
                        pageGzip = null,
                    )
                }
                // Only the first failing source's error is appended to the log line.
                val sourceError = outcome.result.sources?.firstOrNull { !it.ok }?.error
                val pageSize = outcome.pageGzip?.size ?: 0
                logger.log(
                    "rates ${request.id} page=${pageSize}B src=${outcome.result.pageSource} " +
                        "in ${outcome.result.elapsedMs}ms" + (sourceError?.let { " ($it)" } ?: ""),
                )
                ack?.call(outcome.payload())
            }
        }

        // Probe request: run in the scope, answered through the ack.
        s.on("probe") { args ->
            val req = args.firstOrNull() as? JSONObject
            val ack = args.lastOrNull() as? Ack
            val request = req?.let {
                runCatching { wireJson.decodeFromString(ProbeRequest.serializer(), it.toString()) }.getOrNull()
            }
            if (request == null) {
                logger.log("probe request unreadable")
                ack?.call()
                return@on
            }
            scope.launch {
                val outcome = runCatching { probe.run(request) }.getOrElse {
                    ProbeSource.Outcome(
                        ProbeResult(request.id, false, error = (it.message ?: "failed").take(200)),
                        null,
                    )
                }
                logger.log(
                    "probe ${request.id} ${request.mode} ok=${outcome.result.ok} " +
                        "status=${outcome.result.status} bytes=${outcome.result.bytes} in ${outcome.result.elapsedMs}ms",
                )
                ack?.call(outcome.payload())
            }
        }

        // Notify push, handed to the listener; an unreadable one is only logged.
        s.on("notify") { args ->
            val push = (args.firstOrNull() as? JSONObject)?.let {
                runCatching { wireJson.decodeFromString(NotifyPush.serializer(), it.toString()) }.getOrNull()
            }
            if (push == null) {
                logger.log("notify unreadable")
            } else {
                runCatching { notifyListener.onNotify(push) }
                    .onFailure { logger.log("notify handler failed ${it.message}") }
            }
        }

        // The user cancelled a running crawl.
        s.on("crawl:cancel") { args ->
            val id = (args.firstOrNull() as? JSONObject)?.optString("id").orEmpty()
            if (id.isNotEmpty()) {
                // Cancelling ends the job, and its completion handler removes the id and reports
                // health.
                active[id]?.cancel()
                logger.log("crawl cancelled by user $id")
            }
        }

        s.connect()
    }

    // False when no socket exists.
    val connected: Boolean get() = socket?.connected() ?: false

    fun disconnect() {
        // Remove the listeners first so this teardown is not counted as a drop.
        socket?.let { it.off(); it.disconnect() }
        socket = null
        cookie = null
        loopLag.stop()
    }

    /**
     * Run one crawl. The job is tracked under the crawl id so a crawl:cancel
     * can stop it.
     */
    private fun handleCrawl(req: CrawlRequest, ack: Ack?) {
        val started = now()
        // Busy turns true only on the 0→1 transition and false on the 1→0 transition in the
        // completion handler, so overlapping crawls toggle it once.
        if (inFlight.getAndIncrement() == 0) notifyBusy(true)
        val job = scope.launch {
            // A log collector only when the request asks for logs.
            val collector = if (req.collectLogs == true) {
                CrawlLogCollector(req.id, fetcher, ::shipLogBatch)
            } else {
                null
            }
            val result = try {
                val bodies = ConcurrentHashMap<String, ByteArray>()
                val c = crawler.run(
                    req,
                    { p ->
                        socket?.emit("crawl:progress",
                            CrawlProgressEvent(req.id, p.source, p.status, p.count?.toLong(), p.label).payload())
                    },
                    collector,
                    bodies,
                )
                // Stored as an immutable copy, and only when the crawl produced bodies.
                if (bodies.isNotEmpty()) partnerBodies[req.id] = bodies.toMap()
                // Log batches are pushed before deliver() so they are sent ahead of the result.
                collector?.flushAll() // push any sub-batch remainder before the result lands
                logger.log("crawl ${req.id} \"${req.query}\" → ${c.quotes.size} quote(s) partial=${c.partial ?: false} in ${now() - started}ms")
                c
            } catch (e: Throwable) {
                // A failed crawl still ships the collected logs and delivers an error result.
                runCatching { collector?.flushAll() }
                // An exception with no message falls back to toString(), so error is never null
                // here and the zero-result report below is skipped.
                CrawlResult(req.id, emptyList(), partial = true, error = e.message ?: e.toString())
            }
            deliver(result, ack)

            // Report queries that found nothing without an error.
            if (result.quotes.isEmpty() && result.error == null) {
                report(AgentZeroResultReport(query = req.query, sources = result.sources).payload())
            }
        }
        active[req.id] = job
        // Registered after launch; a job already finished runs this handler at once, so every
        // increment above is matched.
        job.invokeOnCompletion {
            active.remove(req.id)
            if (inFlight.decrementAndGet() == 0) notifyBusy(false)
            // Health is reported after every crawl, whether it succeeded, failed or was cancelled.
            reportHealth()
        }
    }

    /** Tell the busy listener; its failure is only logged. */
    private fun notifyBusy(busy: Boolean) {
        runCatching { busyListener.onBusyChanged(busy) }
            .onFailure { logger.log("busy listener failed: ${it.message}") }
    }

    /**
     * Land a finished result: answer the inbound ack if there was one, then
     * queue it for acknowledged delivery.
     */
    private fun deliver(result: CrawlResult, ack: Ack?) {
        // Partner bodies stay held until the delivery is acknowledged.
        val partnerBodies = partnerBodies[result.id] ?: emptyMap()
        val env = result.payload(partnerBodies)
        // A failing ack is ignored and the result is still queued, so it can reach the server
        // twice: once through the ack and once as crawl:result.
        runCatching { ack?.call(env) }
        undelivered.add(result)
        flushResults()
    }

    private fun flushResults() {
        // Without a connected socket the results wait in the queue until the next connect handler
        // runs.
        val s = socket?.takeIf { it.connected() } ?: return
        for (result in undelivered.takeDeliverable()) {
            // A timed-out ack on a socket that still reports connected means the
            // link is stale, so the timeout redials it.
            val partnerBodies = this.partnerBodies[result.id] ?: emptyMap()
            // Each pending result is emitted with its held partner bodies. It stays queued until
            // the server replies or the connect handler flushes it again.
            s.emit("crawl:result", arrayOf(result.payload(partnerBodies)), object : AckWithTimeout(RESULT_ACK_TIMEOUT_MS) {
                override fun onSuccess(vararg args: Any?) {
                    val data = args.firstOrNull() as? JSONObject
                    // Any reply acknowledges the result, even accepted=false; only a timeout
                    // leaves it queued for a later flush.
                    if (data != null && !data.optBoolean("accepted", false)) {
                        logger.log("result ${result.id} no longer awaited")
                    }
                    undelivered.ack(result.id)
                    // Bodies are dropped only once the ack arrives, so a re-flush after a timeout
                    // still carries them.
                    this@FleetClient.partnerBodies.remove(result.id)
                }

                override fun onTimeout() {
                    logger.log("result ${result.id} undelivered (attempt ${undelivered.attemptsFor(result.id)})")
                    redialIfStale(s)
                }
            })
        }
    }

    /** Force a reconnect, but only if `dead` is still the current socket and
     *  still reports connected, so a late timeout from a replaced socket cannot
     *  tear down its successor. */
    private fun redialIfStale(dead: Socket) {
        // Identity check: a timeout from a socket already replaced by connect() must not tear down
        // the new one, and a socket already down reconnects on its own.
        if (socket !== dead || !dead.connected()) return
        redials += 1
        logger.log("redialing: result ack timed out on a socket that reports connected (#$redials)")
        // The delivery queue survives, so the connect handler's flushResults()
        // redelivers on the new link.
        runCatching {
            // Same socket object, so its listeners stay attached and the connect handler flushes
            // again once it is back.
            dead.disconnect()
            dead.connect()
        }.onFailure { logger.log("redial failed: ${it.message}") }
    }

    /**
     * Send one log batch. An emitted batch is never re-sent; a refusal or a
     * timeout only counts it as dropped. Retried only when the send could not
     * happen (no connected socket, or the emit failed).
     */
    private fun shipLogBatch(batch: CapturedBatch, attempt: Int = 1) {
        // The size line is logged once per batch, not on each retry.
        if (attempt == 1) {
            // Integer division: 1500 gzipped bytes log as 1KB, and anything under 1024 logs as
            // 0KB.
            val bytes = batch.entries.sumOf { it.bodyGzip?.size ?: 0 }
            logger.log("log batch ${batch.crawlId}#${batch.seq}: ${batch.entries.size} entr(ies), ${bytes / 1024}KB gzipped")
        }
        val s = socket?.takeIf { it.connected() } ?: run {
            retryLogBatch(batch, attempt)
            return
        }
        val sent = runCatching {
            s.emit("crawl:log", arrayOf(batch.payload()), object : AckWithTimeout(LOG_ACK_TIMEOUT_MS) {
                override fun onSuccess(vararg args: Any?) {
                    val res = args.firstOrNull() as? JSONObject
                    if (res != null && res.optBoolean("accepted", false)) return
                    droppedLogBatches += 1
                    logger.log("log batch ${batch.crawlId}#${batch.seq} refused (${res?.optString("reason").orEmpty().ifEmpty { "unknown" }})")
                }
                override fun onTimeout() {
                    // Do not re-send: see the shipLogBatch doc above.
                    droppedLogBatches += 1
                    logger.log("log batch ${batch.crawlId}#${batch.seq} unacked after 20s; dropping rather than re-sending")
                }
            })
        }
        // Only a failing emit is retried. Once emitted, a refusal or a timeout is handled by the
        // ack and never re-sent.
        if (sent.isFailure) retryLogBatch(batch, attempt)
    }

    private fun retryLogBatch(batch: CapturedBatch, attempt: Int) {
        // Attempts 1 and 2 are retried after 2 s and then 4 s. The third failure drops the batch,
        // about 6 s after the first try.
        if (attempt >= LOG_MAX_ATTEMPTS) {
            droppedLogBatches += 1
            logger.log("log batch ${batch.crawlId}#${batch.seq} dropped after $attempt attempts")
            return
        }
        scope.launch {
            delay(LOG_RETRY_DELAY_MS * attempt)
            shipLogBatch(batch, attempt + 1)
        }
    }

    /** Emit an agent report; failures are ignored. */
    private fun report(body: JSONObject) {
        // Without a socket the report is silently dropped; it is not queued.
        runCatching { socket?.emit("agent:report", body) }
    }

    private fun reportHealth() {
        report(AgentHealthReport(
            disconnects,
            loopLag.takeMaxLagMs(),
            now() - startedAt,
            undelivered.size.toLong(),
            lastDisconnectReason = lastDisconnectReason,
            droppedLogBatches = droppedLogBatches,
        ).payload())
    }
}
