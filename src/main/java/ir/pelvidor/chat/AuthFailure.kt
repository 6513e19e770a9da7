package ir.pelvidor.chat

import java.util.Locale

/**
 * Classifies a failed credential auth into a stable reason the UI can render as specific copy.
 * [classify] is pure — it needs only the HTTP status and the error `code` parsed from the body.
 */
enum class AuthFailure {
  WRONG_CREDENTIALS, // bad email/password on sign-in (or a missing credential account)
  ALREADY_EXISTS, // sign-up email already taken
  PASSWORD_TOO_SHORT,
  PASSWORD_TOO_LONG,
  INVALID_EMAIL, // malformed address
  RATE_LIMITED, // 429
  OTHER,
  ;

  companion object {
    fun classify(status: Int?, code: String?): AuthFailure {
      // Rate-limit outranks the code; then trust the code; then fall back to the status.
      return when {
        // This is checked first, so a 429 reads as RATE_LIMITED whatever code the body carries.
        status == 429 -> RATE_LIMITED
        code == "INVALID_EMAIL" -> INVALID_EMAIL
        code == "USER_ALREADY_EXISTS" -> ALREADY_EXISTS
        code == "PASSWORD_TOO_LONG" -> PASSWORD_TOO_LONG
        code == "PASSWORD_TOO_SHORT" -> PASSWORD_TOO_SHORT
        code == "INVALID_EMAIL_OR_PASSWORD" -> WRONG_CREDENTIALS
        code == "CREDENTIAL_ACCOUNT_NOT_FOUND" -> WRONG_CREDENTIALS
        code == "USER_ALREADY_EXISTS_USE_ANOTHER_EMAIL" -> ALREADY_EXISTS
        code == "INVALID_PASSWORD" -> WRONG_CREDENTIALS
        // Status fallbacks apply only when the code is null or unknown; a null status with no
        // known code gives OTHER.
        status == 401 -> WRONG_CREDENTIALS
        // A 422 without a recognised code is read as an existing account.
        status == 422 -> ALREADY_EXISTS
        else -> OTHER
      }
    }
  }
}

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
