package ir.pelvidor.parse

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.collections.ArrayDeque

/** Max length of a form blob accepted by [parseDivarForm]. */
const val DIVAR_FORM_MAX_CHARS = 4096

/** Max serialised length of the `search_data` echo; a longer echo is dropped (null). */
const val DIVAR_ECHO_MAX_CHARS = 4096

/** Result of parsing a Divar form blob: null = blob unusable, every value
 *  non-null = normal, and a null value = explicit "remove this key". */
private typealias DivarForm = Map<String, JsonObject?>

/** Parse the `form` blob into per-key overrides for `search_data`.
 *
 *  Returns null (form ignored) for any blob that is empty, oversized, malformed,
 *  not a JSON object, has no keys, or where ANY value is neither a JSON object nor
 *  JSON `null`. Rejecting (rather than best-effort applying) means overrides are
 *  applied in full or not at all.
 *
 *  A JSON `null` value is carried through as a null override, which REMOVES that
 *  key in [mergeDivarForm]. */
fun parseDivarForm(raw: String?): DivarForm? {
    // Length counts UTF-16 chars, not bytes. An empty string is rejected before any parse.
    if (raw.isNullOrEmpty() || raw.length > DIVAR_FORM_MAX_CHARS) return null
    val parsed = parseAsJsonParseWould(raw) as? JsonObject ?: return null
    val out = LinkedHashMap<String, JsonObject?>()
    for ((key, value) in parsed) {
        // The else branch returns from the whole function, so the partly filled map is discarded
        // and no override from this blob applies.
        out[key] = when (value) {
            is JsonNull -> null // explicit "remove this key"
            is JsonObject -> value // leaf object
            else -> return null // leaf not an object/null → reject entire blob
        }
    }
    // An empty object `{}` parses fine but carries no overrides, so it is reported as unusable.
    return out.ifEmpty { null }
}

/** Merge form overrides into the base `search_data`: add/overwrite each key,
 *  and remove a key whose override is null. A null form leaves [data] unchanged. */
fun mergeDivarForm(data: JsonObject, form: DivarForm?): JsonObject {
    if (form == null) return data
    // Copying into a LinkedHashMap keeps data's key order. An overwritten key stays in place and a
    // new key goes last.
    val merged = LinkedHashMap<String, JsonElement>(data)
    for ((key, value) in form) {
        if (value == null) merged.remove(key) else merged[key] = value
    }
    return JsonObject(merged)
}

/** The exact `search_data` to echo back (NEVER synthesized from the form):
 *  the response's own `search_data` minus its `server_payload`. Returns null when
 *  there is no `search_data` object, or when the stripped echo serialises past
 *  [DIVAR_ECHO_MAX_CHARS]. */
fun divarEchoOf(json: JsonElement): String? {
    val echo = (json as? JsonObject)?.get("search_data") as? JsonObject ?: return null
    val stripped = JsonObject(echo.filterKeys { it != "server_payload" })
    val serialised = stripped.toString()
    return if (serialised.length <= DIVAR_ECHO_MAX_CHARS) serialised else null
}

/** Accepts iff this blob would `JSON.parse` cleanly: [hasStrayControlChar] rejects
 *  raw control chars the parser would let through, the parse itself rejects
 *  malformed input, and [literalsAreJson] then does a token-class gate on
 *  non-string literals. Returns null instead of throwing on a parse failure. */
private fun parseAsJsonParseWould(raw: String): JsonElement? {
    if (hasStrayControlChar(raw)) return null
    val root = try {
        Json.parseToJsonElement(raw)
    } catch (e: IllegalArgumentException) {
        return null
    }
    return if (literalsAreJson(root)) root else null
}

/** True if [raw] holds a raw control char `< 0x20` inside a JSON string literal,
 *  or one outside a string that is not JSON whitespace (TAB, LF, CR). Escaped
 *  characters inside strings are skipped. */
private fun hasStrayControlChar(raw: String): Boolean {
    var inString = false
    var escaped = false
    for (c in raw) {
        when {
            // Checked first so the character after a backslash, including a quote, never toggles
            // inString.
            escaped -> escaped = false

            inString && c == '\\' -> escaped = true

            c == '"' -> inString = !inString

            // Inside a string even TAB, LF and CR must be escaped. Outside one, only those three
            // are allowed.
            c.code < 0x20 && (inString || (c != '\t' && c != '\n' && c != '\r')) -> return true

            else -> {}
        }
    }
    return false
}

/** True if every SCALAR inside [root] is a JSON string, `null`, `true`/`false`, or a
 *  spec number — else false. Walks all nodes with an explicit stack instead of
 *  recursion. This is a TOKEN-CLASS gate, not a full grammar check. The number gate
 *  is spec-exact, so e.g. `00` is rejected. */
private fun literalsAreJson(root: JsonElement): Boolean {
    val stack = ArrayDeque<JsonElement>()
    stack.add(root)
    while (stack.isNotEmpty()) {
        // The order of visiting does not matter, because any failing scalar rejects the whole
        // tree.
        when (val node = stack.removeLast()) {
            is JsonObject -> stack.addAll(node.values)
            is JsonArray -> stack.addAll(node)
            is JsonNull -> Unit
            is JsonPrimitive ->
                if (!node.isString &&
                    node.content != "true" &&
                    node.content != "false" &&
                    !JSON_NUMBER.matches(node.content)
                ) {
                    // For example, unquoted content `00`, `1.` or `.5` fails the full-match regex,
                    // while `-0.5e+3` passes.
                    return false
                }
        }
    }
    return true
}

/** JSON spec number: `-?(0|[1-9]\d*)(\.\d+)?([eE][+-]?\d+)?`. */
private val JSON_NUMBER =
    Regex("""-?(?:0|[1-9][0-9]*)(?:\.[0-9]+)?(?:[eE][+-]?[0-9]+)?""")
