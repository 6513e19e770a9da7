package ir.pelvidor.chat

import java.util.Locale

/** Common misspellings of mail domains, mapped to the intended domain. */
private val DOMAIN_TYPOS = mapOf(
    "gmali.com" to "gmail.com",
    "gmil.com" to "gmail.com",
    "gmil.ir" to "gmail.com",
    "gmail.ir" to "gmail.com",
    "gmial.com" to "gmail.com",
    "gmal.com" to "gmail.com",
    "gmai.com" to "gmail.com",
    "gamil.com" to "gmail.com",
    "gnail.com" to "gmail.com",
    "gmaill.com" to "gmail.com",
    "gmail.co" to "gmail.com",
    "gmail.con" to "gmail.com",
    "gmail.cm" to "gmail.com",
    "gmail.om" to "gmail.com",
    "gmailcom" to "gmail.com",
    "yaho.com" to "yahoo.com",
    "yahooo.com" to "yahoo.com",
    "yhoo.com" to "yahoo.com",
    "yahoo.co" to "yahoo.com",
    "yahoo.con" to "yahoo.com",
    "hotmial.com" to "hotmail.com",
    "hotmal.com" to "hotmail.com",
    "hotmail.co" to "hotmail.com",
    "outlok.com" to "outlook.com",
    "outlook.co" to "outlook.com",
)

/** Whether [email] is a Gmail address. */
fun isGmailAddress(email: String): Boolean {
    // With no '@' the domain is empty and matches neither name. Locale.ROOT keeps lowercasing
    // independent of the device locale.
    val domain = email.trim().lowercase(Locale.ROOT).substringAfter('@', missingDelimiterValue = "")
    return domain == "gmail.com" || domain == "googlemail.com"
}

/**
 * The corrected address when the domain of [email] is a known misspelling, or null.
 *
 * Pure and local, so it can run on every keystroke.
 */
fun suggestEmailFix(email: String): String? {
    val trimmed = email.trim()
    val at = trimmed.lastIndexOf('@')
    // -1 means no '@' and 0 means an empty local part; neither gets a suggestion.
    if (at <= 0) return null
    val domain = trimmed.substring(at + 1).lowercase(Locale.ROOT)
    val corrected = DOMAIN_TYPOS[domain] ?: return null
    // Keep the person's own local part. Only the domain is wrong.
    return trimmed.substring(0, at) + "@" + corrected
}
