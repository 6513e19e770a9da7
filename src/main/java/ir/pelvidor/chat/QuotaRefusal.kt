package ir.pelvidor.chat

import ir.pelvidor.wire.apiJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Classify a credit refusal's body: a known `window` with a non-blank `resetsAt` is a wait,
 * without one it is too large; anything else is a token refusal.
 */
internal fun classifyQuotaRefusal(payload: String?): QuotaRefusal {
    // Null, unparseable or non-object bodies all yield Tokens instead of throwing.
    val body = runCatching { apiJson.parseToJsonElement(payload.orEmpty()).jsonObject }.getOrNull()
        ?: return QuotaRefusal.Tokens
    // A missing or unknown window is treated as a token refusal.
    val scope = when (body["window"]?.jsonPrimitiveOrNull()?.content) {
        "short" -> CreditScope.SHORT
        "week" -> CreditScope.WEEK
        else -> return QuotaRefusal.Tokens
    }
    // A missing or non-integer limit reads as 0 rather than failing.
    val limit = body["limitCredits"]?.jsonPrimitiveOrNull()?.longOrNull ?: 0L
    val resetsAt = body["resetsAt"]?.jsonPrimitiveOrNull()?.content
    // Blank resetsAt counts as absent, so "" gives TooLarge, not Wait.
    return if (resetsAt.isNullOrBlank()) QuotaRefusal.TooLarge(scope, limit)
    else QuotaRefusal.Wait(scope, resetsAt, limit)
}

/** Null is not `JsonNull`: JSON `null` parses to the `JsonNull` sentinel, whose `.content` is
 *  the literal string `"null"`, so it is filtered out here. */
private fun JsonElement.jsonPrimitiveOrNull(): JsonPrimitive? =
    runCatching { jsonPrimitive }.getOrNull()?.takeIf { it !is JsonNull }

/**
 * What a credit refusal means once it's been sorted on whether it has a reset time to
 * show. Produced by [classifyQuotaRefusal].
 */
sealed interface QuotaRefusal {
    /** The window will free up on its own at [resetsAt]. */
    data class Wait(val window: CreditScope, val resetsAt: String, val limit: Long) : QuotaRefusal

    /**
     * No reset time was given, so waiting does not answer it.
     */
    data class TooLarge(val window: CreditScope, val limit: Long) : QuotaRefusal

    /** Token budget or no recognisable body — no figure to surface. */
    data object Tokens : QuotaRefusal
}
