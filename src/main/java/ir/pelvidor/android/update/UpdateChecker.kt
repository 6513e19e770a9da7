package ir.pelvidor.android.update

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import ir.pelvidor.android.BuildConfig
import ir.pelvidor.android.R
import ir.pelvidor.android.store.StoreIntegration
import ir.pelvidor.net.CrawlHeaders
import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.HttpFetcher

import java.io.File

/** Minimum time between two gated update checks. */
const val UPDATE_INTERVAL_MS: Long = 6 * 60 * 60 * 1000L

private const val TAG = "ppf.update"

private const val UPDATE_NOTIFICATION_ID = 2
private const val PREFS = "ppf.update"
private const val KEY_TOLD_CODE = "notifiedVersionCode" // highest versionCode we've prompted for

/**
 * Checks the update feed and surfaces an available update: on the dashboard ([pendingPrompt],
 * [checkNow]) and as a tappable notification ([notifyAvailable]), guarded by a once-per-version gate.
 * Taps open the store listing ([openUpdatePage]).
 */
class UpdateChecker(private val context: Context, private val fetcher: HttpFetcher) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * In-memory interval gate shared by [maybeCheck] and [pendingPrompt]; reset on process death.
     * [checkNow] is not gated by it.
     */
    private var lastCheckedAt: Long = 0L

    /**
     * Wrapped so a failed delete never stops construction.
     */
    init {
        // Clear any leftover `updates` directory in the cache.
        runCatching { File(context.cacheDir, "updates").deleteRecursively() }
    }

    /**
     * Best-effort periodic check, gated by [UPDATE_INTERVAL_MS]. Never throws — every failure is
     * swallowed and logged.
     */
    suspend fun maybeCheck(now: Long = System.currentTimeMillis()) {
        // UPDATE_INTERVAL_MS is 21,600,000 ms (6 h). The stamp starts at 0, so the first call in a
        // process always passes.
        if (now - lastCheckedAt < UPDATE_INTERVAL_MS) return
        // Stamped before fetching, so a failed check still waits a full interval before retrying.
        lastCheckedAt = now
        runCatching { check() }.onFailure { Log.i(TAG, "update check failed: ${it.message}") }
    }

    /**
     * One explicit, user-initiated check. No interval gate and no once-per-version check. Never
     * throws — every failure collapses to [UpdateCheck.Failed].
     */
    suspend fun checkNow(): UpdateCheck {
        return try {
            val feed = fetchFeed()
            updateCheckOf(feed, BuildConfig.VERSION_CODE)
        } catch (e: Throwable) {
            Log.i(TAG, "manual update check failed: ${e.message}")
            UpdateCheck.Failed
        }
    }

    /**
     * Foreground pre-check for the dashboard. Persists nothing — that happens only once the prompt
     * is shown ([markTold]). Interval-gated like [maybeCheck]. Never throws.
     */
    suspend fun pendingPrompt(now: Long = System.currentTimeMillis()): UpdateManifest? {
        // Shares the stamp with maybeCheck, so whichever of the two runs first uses up the
        // interval for both.
        if (now - lastCheckedAt < UPDATE_INTERVAL_MS) return null
        lastCheckedAt = now
        return try {
            val feed = fetchFeed()
            // Falls back to 0 when no version has been prompted yet. Nothing is written here.
            updatePromptOf(feed, BuildConfig.VERSION_CODE, prefs.getInt(KEY_TOLD_CODE, 0))
        } catch (e: Throwable) {
            Log.i(TAG, "foreground update check failed: ${e.message}")
            null
        }
    }

    /** Mark [manifest] as prompted — the once-per-version gate behind every prompt path. */
    fun markTold(manifest: UpdateManifest) {
        // The stored code only ever rises, so marking an older manifest after a newer one changes
        // nothing.
        if (prefs.getInt(KEY_TOLD_CODE, 0) >= manifest.versionCode) return // already told for this (or a newer) release
        Log.i(TAG, "prompted for ${manifest.versionName} (code ${manifest.versionCode})")
        prefs.edit().putInt(KEY_TOLD_CODE, manifest.versionCode).apply()
    }

    /**
     * Open the update page. Best-effort, never throws: tries the store app when installed, then the
     * public web listing.
     */
    fun openUpdatePage() {
        val candidates = mutableListOf<Intent>()
        // The store app is tried first. The web listing is always appended last as the fallback.
        if (storeInstalled()) candidates += updateIntent(inStore = true)
        candidates += updateIntent(inStore = false)
        for (intent in candidates) {
            // The inline lambda's return exits openUpdatePage on the first successful start. A
            // throw moves on to the next candidate.
            runCatching { context.startActivity(intent); return }
        }
        Log.w(TAG, "no app could open the store listing")
    }

    /**
     * Fetch and parse the update feed through the fetcher. Returns null on a failed fetch or a
     * malformed feed; the latter is logged.
     */
    private suspend fun fetchFeed(): UpdateFeed? {
        val req =
            FetchRequest(
                StoreIntegration.updateFeedUrl,
                headers = CrawlHeaders.of("Accept" to "application/json"),
                timeoutMs = 15_000,
            )
        val resp = fetcher.fetch(req)
        // A non-ok response yields null without logging. Only a malformed body is logged.
        if (!resp.ok) return null
        return UpdateFeed.parse(resp.text()).also {
            if (it == null) Log.w(TAG, "update feed rejected (malformed)")
        }
    }

    private suspend fun check() {
        // A null feed or anything other than Published ends the check silently.
        val feed = fetchFeed() as? UpdateFeed.Published ?: return
        val manifest = feed.manifest
        if (!isNewer(manifest, BuildConfig.VERSION_CODE)) return
        // Same test as markTold, so a version is notified again only until a post succeeds.
        if (prefs.getInt(KEY_TOLD_CODE, 0) >= manifest.versionCode) return // already told for this version (or newer)
        Log.i(TAG, "update ${manifest.versionName} available (code ${manifest.versionCode})")
        notifyAvailable(manifest)
    }

    /** Post a "tap to update" notification — taps open the update page. */
    private fun notifyAvailable(manifest: UpdateManifest) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. The default
        // updateIntent() decides store versus web at posting time.
        val pending =
            PendingIntent.getActivity(
                context,
                0,
                updateIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val notification =
            NotificationCompat.Builder(context, "crawl-agent")
                .setContentTitle(context.getString(R.string.update_available_title))
                .setContentText(manifest.versionName + " · " + context.getString(R.string.update_available_text))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build()
        // API 33+ needs POST_NOTIFICATIONS granted to post.
        val granted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
        // No markTold here, so the notification is retried on a later check.
        if (!granted) {
            Log.i(TAG, "update ${manifest.versionName} available but notifications are denied")
            return
        }
        runCatching {
            // Fixed id, so a newer post replaces the previous update notification.
            NotificationManagerCompat.from(context).notify(UPDATE_NOTIFICATION_ID, notification)
        }.onFailure { Log.w(TAG, "could not post update notification: ${it.message}") }
            .onSuccess { markTold(manifest) } // successfully posted → told
    }

    /** True when the store app named by [StoreLinks.appPackage] is installed. */
    private fun storeInstalled(): Boolean {
        val id = StoreIntegration.links.appPackage ?: return false
        // getApplicationInfo throws when the package is absent, which maps to false.
        return runCatching { context.packageManager.getApplicationInfo(id, 0); true }.getOrDefault(false)
    }

    /**
     * The update-page intent, pinned to the store app when [inStore] and a store package is known,
     * otherwise a plain browsable URL. [android.content.ActivityNotFoundException] is left to the caller.
     */
    private fun updateIntent(inStore: Boolean = storeInstalled()): Intent {
        val links = StoreIntegration.links
        val url = updateDestination(context.packageName, inStore, links)
        // NEW_TASK is needed because the context may not be an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Pinning the package makes the intent resolve only to the store app. Unpinned, any
        // handler of the URL may open it.
        return if (inStore && links.appPackage != null) intent.setPackage(links.appPackage) else intent
    }
}
