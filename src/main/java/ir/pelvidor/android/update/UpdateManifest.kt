package ir.pelvidor.android.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Resolves a check's verdict from a feed fetch result: a real version bump is
 * [UpdateCheck.Available]; no feed at all is [UpdateCheck.Failed]; a
 * valid-but-unpublished feed is [UpdateCheck.UpToDate] — checked, genuinely
 * nothing to install yet; [isNewer] alone for the version comparison.
 */
fun updateCheckOf(feed: UpdateFeed?, currentVersionCode: Int): UpdateCheck = when (feed) {
    null -> UpdateCheck.Failed
    UpdateFeed.Unpublished -> UpdateCheck.UpToDate
    is UpdateFeed.Published ->
        if (isNewer(feed.manifest, currentVersionCode)) UpdateCheck.Available(feed.manifest)
        else UpdateCheck.UpToDate
}

/** The seen-version rule: strictly newer than what's running. */
fun isNewer(manifest: UpdateManifest, currentVersionCode: Int): Boolean =
    manifest.versionCode > currentVersionCode

/**
 * Decides whether the passive update check should interrupt the user. Returns
 * the manifest only when it's both a real new version AND one the user hasn't
 * already been told about, so an already announced build never re-prompts.
 *
 * An [UpdateFeed.Unpublished] feed means "nothing to install yet," so it
 * yields `null` here, exactly like an unreachable feed.
 */
fun updatePromptOf(
    feed: UpdateFeed?,
    currentVersionCode: Int,
    lastToldVersionCode: Int,
): UpdateManifest? {
    // Failed and UpToDate both stop here, so an unreachable feed and an unpublished one prompt the
    // same way: not at all.
    val available = (updateCheckOf(feed, currentVersionCode) as? UpdateCheck.Available)?.manifest
        ?: return null
    // Strictly greater, so the announced build itself stays quiet. With current 10 and last told
    // 12, a feed of 12 gives null and 13 prompts.
    return available.takeIf { it.versionCode > lastToldVersionCode }
}

/**
 * Where "update" takes the user: the detected installer's in-app deep link
 * when that store is on the device, otherwise its public listing. Both
 * templates carry exactly one `%s` for the package name.
 */
fun updateDestination(packageName: String, storeInstalled: Boolean, store: StoreLinks): String {
    // Copied to a local so the null check smart-casts before format.
    val deepLink = store.deepLink
    return if (storeInstalled && deepLink != null) deepLink.format(packageName)
    else store.listing.format(packageName)
}

/**
 * The remote release feed: a static `latest.json`. [parse] is deliberately
 * forgiving — a malformed, truncated, or incomplete body yields `null` rather
 * than throwing, because a bad feed must never be able to surface as an
 * update prompt.
 */
data class UpdateManifest(val versionCode: Int, val versionName: String) {
    companion object {
        private val LENIENT = Json { ignoreUnknownKeys = true; isLenient = true }

        fun parse(json: String): UpdateManifest? {
            return runCatching {
                val root = LENIENT.parseToJsonElement(json) as JsonObject
                // getValue throws on a missing key, and toInt throws on "1.5" or an overflowing
                // number; both end as null. A quoted "12" is accepted.
                val code = root.getValue("versionCode").jsonPrimitive.content.toInt()
                val name = root.getValue("versionName").jsonPrimitive.content
                // A zero or negative code, or a blank name, also means no manifest.
                if (code <= 0 || name.isBlank()) null else UpdateManifest(code, name)
            }.getOrNull()
        }
    }
}
