package ir.pelvidor.android.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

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
