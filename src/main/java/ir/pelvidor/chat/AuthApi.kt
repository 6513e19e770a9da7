package ir.pelvidor.chat

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Sign-in / sign-up / sign-out and password reset via the `/api/auth` endpoints. Session cookies
 * set by a successful response are picked up by the [ApiClient]'s [SessionCookies].
 */
class AuthApi(private val api: ApiClient) {
  /**
   * On success the session cookie is stored by ApiClient; any non-2xx status throws ApiException.
   */
  suspend fun signIn(email: String, password: String) {
    api.requestJson(
      "$BASE/sign-in/email",
      "POST",
      buildJsonObject { put("email", email); put("password", password) },
    )
  }

  /** Creates an email account. `phoneNumber` is optional and sent only when non-blank. */
  suspend fun signUp(name: String, email: String, password: String, phoneNumber: String?) {
    api.requestJson(
      "$BASE/sign-up/email",
      "POST",
      buildJsonObject {
        put("name", name)
        put("email", email)
        put("password", password)
        // A null or blank number leaves the key out entirely instead of sending an empty string.
        if (!phoneNumber.isNullOrBlank()) put("phoneNumber", phoneNumber)
      },
    )
  }

  /**
   * Social sign-in with a Google ID token. Like [signIn], this sets the session cookie.
   * [nonce] is sent only when non-blank.
   */
  suspend fun signInWithGoogle(idToken: String, nonce: String?) {
    api.requestJson(
      "$BASE/sign-in/social",
      "POST",
      buildJsonObject {
        put("provider", "google")
        // The token and optional nonce are nested under "idToken", not placed at the top level.
        putJsonObject("idToken") {
          put("token", idToken)
          if (!nonce.isNullOrBlank()) put("nonce", nonce)
        }
      },
    )
  }

  /** Redeems a one-time token into a session. */
  suspend fun redeemOneTimeToken(token: String) {
    api.requestJson(
      "$BASE/one-time-token/verify",
      "POST",
      buildJsonObject { put("token", token) },
    )
  }

  suspend fun signOut() {
    // No body is passed, so ApiClient sends an empty JSON body for this POST.
    api.request("$BASE/sign-out", "POST")
  }

  /** Requests a password-reset e-mail; [redirectTo] is passed to the API as the link target. */
  suspend fun requestPasswordReset(email: String, redirectTo: String) {
    api.requestJson(
      "$BASE/request-password-reset",
      "POST",
      buildJsonObject { put("email", email); put("redirectTo", redirectTo) },
    )
  }

  private companion object {
    /**
     * Paths are appended to ApiClient's baseUrl, so this prefix must start with "/".
     */
    const val BASE = "/api/auth"
  }
}
