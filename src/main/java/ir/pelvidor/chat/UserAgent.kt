package ir.pelvidor.chat

/**
 * Builds the app's `User-Agent`:
 * `Pelvidor/<appVersion> (Android <release>; <deviceModel>)`.
 */
fun buildUserAgent(appVersion: String, androidRelease: String?, deviceModel: String?): String {
    val release = androidRelease.headerSafe()
    val model = deviceModel.headerSafe()
    // A missing model is dropped rather than left as an empty segment, e.g. release null and model
    // "Pixel 7" gives "Pelvidor/1.2 (Android; Pixel 7)".
    val segments = listOf(
        if (release != null) "Android $release" else "Android",
        model,
    ).filterNotNull()
    return "Pelvidor/$appVersion (${segments.joinToString("; ")})"
}

/**
 * Keeps only printable ASCII characters, minus `;`/`)`/`(` which would break the
 * string's own delimiters, trims and caps the result at 40 characters.
 * Returns null if the result is empty.
 */
private fun String?.headerSafe(): String? =
    this?.filter { it.code in 0x20..0x7e && it != ';' && it != ')' && it != '(' }
        ?.trim()
        ?.take(40)
        ?.takeIf { it.isNotEmpty() }
