/*
 * Builds and owns the Android agent's parts: one fetcher, one WebView scraper and one file-backed
 * state store are shared by a crawler, a fleet client and an update checker. The crawler covers a
 * fixed list of sources plus a partner source, and the fleet client uses all the shared parts over
 * the WebSocket URL. start() schedules main-looper lag sampling and launches the update-check
 * loop. syncAuth connects or disconnects the client by session cookie, and stop() unwinds what
 * start() set up. Busy changes from the client go to the constructor callback, and pushed alerts
 * become system notifications.
 */
package ir.pelvidor.android.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import ir.pelvidor.agent.FileAgentStateStore
import ir.pelvidor.agent.LoopLagMonitor
import ir.pelvidor.agent.SAMPLE_INTERVAL_MS
import ir.pelvidor.android.BuildConfig
import ir.pelvidor.android.alerts.AlertNotifier
import ir.pelvidor.android.data.ServerUrls
import ir.pelvidor.android.update.UPDATE_INTERVAL_MS
import ir.pelvidor.android.update.UpdateChecker
import ir.pelvidor.browser.WebViewScraper
import ir.pelvidor.fleet.FleetClient
import ir.pelvidor.net.OkHttpFetcher
import ir.pelvidor.sources.BamaSource
import ir.pelvidor.sources.Crawler
import ir.pelvidor.sources.DigikalaSource
import ir.pelvidor.sources.DivarSource
import ir.pelvidor.sources.EmallsSource
import ir.pelvidor.sources.GoogleSource
import ir.pelvidor.sources.HamrahSource
import ir.pelvidor.sources.PartnerSource
import ir.pelvidor.sources.TorobSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal const val TAG = "ppf.agent"

/**
 * Everything the Android agent needs — state store, sources, fleet connection,
 * loop-lag sampling and update checks — held in one object.
 */
public class AgentRuntime(context: Context, onBusyChanged: (Boolean) -> Unit = {}) {
    // The application context, not the caller's, is captured by the notify listener because that
    // listener may fire at any time while the runtime lives.
    private val appContext = context.applicationContext
    // SupervisorJob keeps a failure in one launched coroutine from cancelling its siblings, such
    // as the update loop.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // State persists under filesDir/agent-state and is shared by the Torob and Google sources and
    // by the fleet client.
    private val store = FileAgentStateStore(File(context.filesDir, "agent-state"))

    // One fetcher instance serves every source, the fleet client and the update checker.
    private val fetcher = OkHttpFetcher()
    private val scraper = WebViewScraper(context)
    private val crawler =
        Crawler(
            listOf(
                TorobSource(fetcher, scraper, store),
                DigikalaSource(fetcher),
                EmallsSource(fetcher),
                GoogleSource(scraper, store, http = fetcher),
                BamaSource(fetcher),
                DivarSource(fetcher),
                HamrahSource(fetcher),
            ),
            PartnerSource(fetcher),
        )
    private val loopLag = LoopLagMonitor()

    /**
     * Samples the main loop's lag every 500 ms.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lagTick =
        object : Runnable {
            override fun run() {
                loopLag.sampleAt(System.currentTimeMillis())
                // Each tick reposts itself, so sampling continues until stop() removes the
                // callback.
                mainHandler.postDelayed(this, SAMPLE_INTERVAL_MS)
            }
        }

    private val client =
        FleetClient(
            wsUrl = ServerUrls.ws,
            appVersion = BuildConfig.VERSION_NAME,
            crawler = crawler,
            fetcher = fetcher,
            scraper = scraper,
            scope = scope,
            store = store,
            loopLag = loopLag,
            logger = { line -> Log.i(TAG, line) },
            busyListener = { onBusyChanged(it) },
            notifyListener = { push ->
                AlertNotifier.show(appContext, push.id, push.title, push.body, push.link, push.watchId)
            },
        )

    private val updater = UpdateChecker(context, fetcher)

    /**
     * True while the command channel is connected.
     */
    val connected: Boolean get() = client.connected

    /**
     * Begin crawl-and-report for the life of this runtime.
     */
    public fun start() {
        loopLag.primeAt(System.currentTimeMillis())
        mainHandler.postDelayed(lagTick, SAMPLE_INTERVAL_MS)
        // The loop ends when stop() cancels the scope, and that cancellation also interrupts a
        // pending delay.
        scope.launch {
            while (isActive) {
                updater.maybeCheck()
                // UPDATE_INTERVAL_MS is six hours; the first check runs immediately on start.
                delay(UPDATE_INTERVAL_MS)
            }
        }
        Log.i(
            TAG,
            "runtime started, sources=${crawler.supported.joinToString(",") { it.name.lowercase() }} " +
                "scrapeIsolation=${if (scraper.isolated) "profiles" else "shared-jar"}",
        )
    }

    /**
     * Connect with [cookie] when there is a session, disconnect when there is none.
     */
    public fun syncAuth(cookie: String?) {
        // A null cookie means signed out, so the client is disconnected.
        if (cookie != null) client.connect(cookie) else client.disconnect()
    }

    // Lag ticks stop first and the client disconnects next. Cancelling the scope last ends the
    // update loop and any other coroutines launched on it.
    public fun stop() {
        mainHandler.removeCallbacks(lagTick)
        client.disconnect()
        scope.cancel()
    }
}
