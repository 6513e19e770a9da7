package ir.pelvidor.browser

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import ir.pelvidor.net.PageRecord
import ir.pelvidor.sources.PageScraper
import ir.pelvidor.sources.ScrapeOptions
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "ppf.browser"

/**
 * Null for objects and arrays; JsonNull is a JsonPrimitive and passes through.
 */
internal fun JsonElement.jsonPrimitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive

/**
 * [PageScraper] over Android WebView. We load the page and run the ready and extract scripts that
 * come with the [ScrapeOptions]. Cookies are seeded and cleared through [ScrapeProfiles]. Desktop
 * UA is the default; [ScrapeOptions.nativeUserAgent] keeps the device's own UA. One [WebView] per
 * scrape, fully disposed after.
 */
class WebViewScraper(
  private val context: Context,
  maxConcurrent: Int = defaultConcurrency(context),
) : PageScraper {
  private val gate = Semaphore(maxConcurrent)
  /**
   * Sized to the same count as the gate, so every concurrent scrape can get a profile.
   */
  private val profiles = ScrapeProfiles(maxConcurrent)

  /** Whether the cookie profiles used for scrapes are isolated. */
  val isolated: Boolean get() = profiles.isolated

  override suspend fun scrape(
    url: String,
    opts: ScrapeOptions,
  ): JsonElement =
    gate.withPermit { withContext(Dispatchers.Main.immediate) { run(url, opts) } }

  private suspend fun run(url: String, opts: ScrapeOptions): JsonElement {
    val start = System.currentTimeMillis()
    val deadline = start + opts.timeoutMs
    val tag = opts.label ?: "crawl"
    fun remaining() = deadline - System.currentTimeMillis()
    val wv = WebView(context)
    val manager = profiles.assign(wv)
    profiles.seed(manager, opts.cookies)
    var renderGone = false
    var loadError: String? = null // main-frame net failure -> error detail on the logged row
    val committed = CompletableDeferred<Unit>()

    wv.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      if (!opts.nativeUserAgent) userAgentString = DESKTOP_USER_AGENT
      // No images, popups or geolocation.
      blockNetworkImage = true
      loadsImagesAutomatically = false
      javaScriptCanOpenWindowsAutomatically = false
      setSupportMultipleWindows(false)
      setGeolocationEnabled(false)
    }

    wv.webViewClient =
      object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
          view: WebView,
          request: WebResourceRequest,
        ): Boolean {
          val scheme = request.url.scheme?.lowercase()
          if (scheme != "http" && scheme != "https") {
            Log.w(TAG, "[$tag] blocked navigation -> ${request.url}")
            // True cancels the navigation. A URL with no scheme is blocked too.
            return true
          }
          return false
        }

        override fun onPageFinished(view: WebView, finishedUrl: String) {
          // The initial about:blank finish must not count as the requested page committing.
          if (finishedUrl != BLANK) committed.complete(Unit)
        }

        override fun onReceivedError(
          view: WebView,
          request: WebResourceRequest,
          error: WebResourceError,
        ) {
          if (request.isForMainFrame) {
            loadError = error.description?.toString()
            committed.complete(Unit) // stop waiting for the load; the scripts still run
          }
        }

        override fun onRenderProcessGone(
          view: WebView,
          detail: RenderProcessGoneDetail,
        ): Boolean {
          renderGone = true
          Log.w(
            TAG,
            "[$tag] renderer gone (crash=${detail.didCrash()})",
          )
          committed.complete(Unit)
          // Returning true tells WebView the loss was handled, so the app process is not killed
          // along with the renderer.
          return true
        }
      }
    val dom = DomCapture.attach(wv, enabled = opts.log != null)

    var result: JsonElement? = null
    var failure: Throwable? = null
    var jsReady = false
    var lastSalvage: JsonElement? = null
    try {
      wv.loadUrl(
        url,
        mapOf("Accept-Language" to ACCEPT_LANGUAGE),
      )

      // Wait for the page to commit: at least MIN_LOAD_WAIT_MS, otherwise up to the deadline.
      withTimeoutOrNull(max(MIN_LOAD_WAIT_MS, remaining())) { committed.await() }

      // Poll the ready script until it reports true or time runs short. Every SALVAGE_INTERVAL_MS the
      // extract also runs, and its last non-null result is kept as a fallback.
      var lastSalvageAt = 0L
      while (remaining() > FINAL_RESERVE_MS && !renderGone) {
        jsReady = evaluate(wv, opts.readyScript, min(READY_POLL_MS, remaining())) ?.jsonPrimitiveOrNull()?.booleanOrNull == true
        if (jsReady) break
        val now = System.currentTimeMillis()
        // lastSalvageAt starts at 0, so the first poll that isn't ready always runs the extract as
        // well.
        if (now - lastSalvageAt >= SALVAGE_INTERVAL_MS) {
          evaluate(wv, opts.extractScript, min(READY_POLL_MS, remaining())) ?.let { lastSalvage = it }
          lastSalvageAt = now
        }
        delay(POLL_INTERVAL_MS)
      }
      // Final extract, bounded so it can't outrun the budget.
      val extractMs = max(EXTRACT_MIN_MS, min(EXTRACT_LIVE_MS, remaining()))
      // A renderer-gone page is dead, so skip the final extract and use the salvage below.
      result = if (renderGone) null else evaluate(wv, opts.extractScript, extractMs)
      if (result == null) result = lastSalvage // fall back to the last polled extract
      Log.i(
        TAG,
        "[$tag] ready=$jsReady result=${if (result != null) "yes" else "none"} in ${System.currentTimeMillis() - start}ms",
      )
      // This local is the row's error text, not the Throwable `failure` above. A main-frame load
      // error replaces the generic text, but only when the scrape failed.
      val rowError = failureOf(renderGone, result)
      record(opts, url, wv, dom, start, success = result != null, error = rowError?.let { loadError ?: it })
      // Never fabricate an empty success: an absent quote has to stay distinguishable from one
      // that actually exists.
      if (result == null) throw IllegalStateException("extract produced nothing")
    } catch (t: Throwable) {
      // This also catches cancellation, so teardown still runs and the cancellation is rethrown
      // below.
      failure = t
    }
    // Clear cookies and tear down on any exit, then rethrow.
    profiles.unseed(manager, opts.cookies)
    profiles.release(manager)
    runCatching {
      wv.stopLoading()
      // The client is swapped first, so callbacks during teardown no longer touch this scrape's
      // state.
      wv.webViewClient = WebViewClient()
      wv.destroy()
    }
    failure?.let { throw it }
    // This is non-null here, because a null result threw inside the try and was rethrown above.
    return result!!
  }

  private fun failureOf(rendererGone: Boolean, result: JsonElement?): String? {
    if (rendererGone) return "renderer process gone"
    if (result == null) return "extract produced nothing"
    return null
  }

  private suspend fun record(
    opts: ScrapeOptions,
    requested: String,
    wv: WebView,
    dom: DomCapture,
    start: Long,
    success: Boolean,
    error: String?,
  ) {
    // Both log and logSource must be set, or no row is written.
    val log = opts.log ?: return // no-op unless the caller asked for page rows
    val source = opts.logSource ?: return
    log.recordPage(
      PageRecord(
        source,
        opts.logPhase ?: "page",
        requested,
        opts.logLabel,
        wv.url,
        success,
        error,
        start,
        System.currentTimeMillis() - start,
        dom.capture(wv),
      )
    )
  }

  /** Run one extract script; resolves to its JSON value (or null). A bounded [timeoutMs] is
   *  mandatory so a hung bridge can't outrun the deadline. The script is wrapped so a throw comes
   *  back as data. The engine result is a JSON-encoded string; we unwrap it to a plain {ok,v}
   *  envelope. */
  private suspend fun evaluate(
    wv: WebView,
    script: String,
    timeoutMs: Long,
  ): JsonElement? {
    // With no budget left the script is never sent.
    if (timeoutMs <= 0) return null
    val wrapped =
      "(function(){try{return JSON.stringify({ok:true,v:($script)})}" +
        "catch(e){return JSON.stringify({ok:false,e:String((e&&e.message)||e)})}})()"
    val raw = withTimeoutOrNull(timeoutMs) {
      val deferred = CompletableDeferred<String?>()
      // If the timeout fires first, a late callback completes a deferred nobody awaits, which is
      // harmless.
      wv.evaluateJavascript(wrapped) { deferred.complete(it) }
      deferred.await()
    } ?: return null
    // The engine returns the script's value JSON-encoded, and that value is itself a JSON string,
    // so it is parsed twice. For example, raw "{\"ok\":true,\"v\":1}" gives env {"ok":true,"v":1},
    // which gives v = 1.
    val env = runCatching { LENIENT.parseToJsonElement(raw).jsonPrimitive.content }
      .getOrNull() ?: return null // engine handed back something other than a JSON string (e.g. null)
    val obj = runCatching { LENIENT.parseToJsonElement(env) as? JsonObject }.getOrNull() ?: return null
    if (obj["ok"]?.jsonPrimitiveOrNull()?.booleanOrNull != true) {
      Log.w(TAG, "script error: ${obj["e"]?.jsonPrimitiveOrNull()?.content}")
      return null
    }
    val v = obj["v"]
    // A JS null, or undefined (which JSON.stringify drops, leaving no "v" key), becomes null and
    // is treated as no result.
    return if (v == null || v is JsonNull) null else v
  }

  private companion object {
    const val BLANK = "about:blank"
    const val MIN_LOAD_WAIT_MS = 1_000L
    const val POLL_INTERVAL_MS = 500L
    const val SALVAGE_INTERVAL_MS = 2_000L // how often the poll also runs the extract
    const val READY_POLL_MS = 2_000L
    const val FINAL_RESERVE_MS = 3_000L // stop polling this early so the final extract still fits
    const val EXTRACT_LIVE_MS = 3_000L
    /**
     * For example, 5000 ms left gives 3000, 1200 ms left gives 1200, and an overrun gives 800. So
     * the final extract can run up to 800 ms past the deadline.
     */
    const val EXTRACT_MIN_MS = 800L
    val LENIENT = Json { isLenient = true; ignoreUnknownKeys = true }

    /** Default desktop UA; [nativeUserAgent] keeps the device's own one. */
    const val DESKTOP_USER_AGENT =
      "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"

    // Persian first.
    const val ACCEPT_LANGUAGE = "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7"

    /**
     * Low-RAM devices get two concurrent WebViews, others three.
     */
    fun defaultConcurrency(context: Context): Int =
      if (ContextCompat.getSystemService(context, ActivityManager::class.java)
          ?.isLowRamDevice == true
      ) 2 else 3
  }
}
