package ir.pelvidor.android.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The release feed verdict: either there's a [Published] manifest to
 * compare against, or an [Unpublished] signal — a legitimate answer meaning
 * "releases aren't live yet, stay quiet."
 */
sealed interface UpdateFeed {
    data object Unpublished : UpdateFeed
    data class Published(val manifest: UpdateManifest) : UpdateFeed

    companion object {
        private val LENIENT = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * Parses a `latest.json` body. Returns `null` for anything that isn't
         * a coherent published manifest *or* a deliberate unpublished signal
         * — a corrupt body must never be mistaken for one [Published] version.
         */
        fun parse(json: String): UpdateFeed? {
            return runCatching {
                // A non-object root (array, bare value) throws here, and runCatching turns that
                // into null.
                val root = LENIENT.parseToJsonElement(json) as JsonObject
                // content matches both JSON false and the string "false"; any other value, or no
                // key, falls through to the manifest check.
                if (root["published"]?.jsonPrimitive?.content == "false") return@runCatching Unpublished
                // A body that isn't unpublished but lacks a valid manifest yields null, not a
                // feed.
                UpdateManifest.parse(json)?.let(UpdateFeed::Published)
            }.getOrNull()
        }
    }
}
