package ir.pelvidor.android.data

/**
 * The parent cookie `Domain` of [host] (leading dot, first label dropped), or `null` when [host]
 * is null/blank, an IP literal, or has fewer than three labels.
 */
fun parentCookieDomain(host: String?): String? {
    if (host.isNullOrBlank()) return null
    // Any host made only of digits and dots, even "1.2", counts as an IP literal.
    if (host.all { it.isDigit() || it == '.' }) return null // IPv4; IPv6 contains ':'
    if (':' in host) return null // IPv6 literal
    val labels = host.split('.').filter(String::isNotEmpty)
    // Need at least 3 labels so the parent still has two.
    return if (labels.size >= 3) "." + labels.drop(1).joinToString(".") else null
}
