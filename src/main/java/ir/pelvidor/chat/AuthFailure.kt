package ir.pelvidor.chat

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
