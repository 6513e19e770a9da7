package ir.pelvidor.fleet

import ir.pelvidor.net.CapturedBatch
import ir.pelvidor.sources.ProbeSource
import ir.pelvidor.sources.RatesSource
import ir.pelvidor.wire.AgentCapabilities
import ir.pelvidor.wire.AgentHealthReport
import ir.pelvidor.wire.AgentPlatform
import ir.pelvidor.wire.AgentZeroResultReport
import ir.pelvidor.wire.CrawlProgressEvent
import ir.pelvidor.wire.CrawlRequest
import ir.pelvidor.wire.CrawlResult
import ir.pelvidor.wire.PriceQuoteSource
import ir.pelvidor.wire.wireJson

import kotlinx.serialization.encodeToString

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wire payloads are encoded from the `@Serializable` models with [wireJson]
 * rather than hand-written JSON keys. Binary bodies are appended to the
 * encoded object as raw bytes under their own key (`bodyGzip` / `pageGzip`).
 */
internal inline fun <reified T> T.toJson(): JSONObject =
    JSONObject(wireJson.encodeToString(this))

/** Parses a `CrawlRequest` object with [wireJson]'s schema. */
internal fun crawlRequestFrom(json: JSONObject): CrawlRequest =
    wireJson.decodeFromString(CrawlRequest.serializer(), json.toString())

/**
 * The fleet handshake auth block: the agent's [cookie], its [appVersion],
 * the enabled [sources], the agent platform and its advertised capabilities.
 * Enum lists are sent as comma-separated serial names.
 */
internal fun handshakeAuth(
    cookie: String,
    appVersion: String,
    sources: List<PriceQuoteSource>,
): Map<String, String> = mapOf(
    "cookie" to cookie,
    "appVersion" to appVersion,
    "sources" to sources.joinToString(",") {
        it.serialName()
    },
    "platform" to AgentPlatform.ANDROID.serialName(),
    "capabilities" to
        AgentCapabilities.ALL.joinToString(",") {
            it.serialName()
        },
)

/** The enum's serial name as [wireJson] encodes it, without the surrounding quotes. */
private inline fun <reified T : Enum<T>> T.serialName(): String =
    wireJson.encodeToString(this).trim('"')

/**
 * Serializes a [CrawlResult] with [wireJson], attaching each partner page's
 * raw bytes from [partnerBodies] as its `bodyGzip` field. A soft-failed page
 * without bytes is dropped; if no page remains, `partnerPages` is removed.
 */
internal fun CrawlResult.payload(partnerBodies: Map<String, ByteArray> = emptyMap()): JSONObject {
    val json = JSONObject(wireJson.encodeToString(this))
    val pages = json.optJSONArray("partnerPages") ?: return json
    val kept = JSONArray()
    for (i in 0 until pages.length()) {
        val page = pages.optJSONObject(i) ?: continue
        val body = partnerBodies[page.optString("id")]
        if (body != null) {
            kept.put(page.put("bodyGzip", body))
        } else if (!page.optBoolean("softFailed", false)) {
            kept.put(page)
        }
        // else: soft-failed and not uploaded — drop it from the artifact.
    }
    if (kept.length() == 0) json.remove("partnerPages") else json.put("partnerPages", kept)
    return json
}

/** Serializes a [RatesSource.Outcome] — the fetched page gzips into `pageGzip`. */
internal fun RatesSource.Outcome.payload(): JSONObject =
    JSONObject(wireJson.encodeToString(result)).apply {
        pageGzip?.let { put("pageGzip", it) }
    }

/** Serializes a [ProbeSource.Outcome] — the captured live page into `bodyGzip`. */
internal fun ProbeSource.Outcome.payload(): JSONObject =
    JSONObject(wireJson.encodeToString(result)).apply {
        bodyGzip?.let { put("bodyGzip", it) }
    }

/**
 * Serializes one operation's HTTP-event batch: each entry is encoded with
 * [wireJson] and carries its captured bytes as its own `bodyGzip`, wrapped
 * together with the batch's `crawlId` and sequence number `seq`.
 */
internal fun CapturedBatch.payload(): JSONObject {
    val arr = JSONArray()
    for (event in entries) {
        arr.put(JSONObject(wireJson.encodeToString(event.entry)).apply { event.bodyGzip?.let { put("bodyGzip", it) } })
    }
    return JSONObject().put("crawlId", crawlId).put("seq", seq).put("entries", arr)
}

/** Serializes a [CrawlProgressEvent]. */
internal fun CrawlProgressEvent.payload(): JSONObject = JSONObject(wireJson.encodeToString(this))

/** Serializes an [AgentHealthReport]. */
internal fun AgentHealthReport.payload(): JSONObject = JSONObject(wireJson.encodeToString(this))

/** Serializes an [AgentZeroResultReport]. */
internal fun AgentZeroResultReport.payload(): JSONObject = JSONObject(wireJson.encodeToString(this))
