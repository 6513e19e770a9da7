package ir.pelvidor.chat

import ir.pelvidor.wire.apiJson
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal val JSON = "application/json; charset=utf-8".toMediaType()

internal const val QUOTA_EXCEEDED_STATUS = 402

/** Coroutine await over [Call]; cancels the call on coroutine cancellation. */
internal suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
  enqueue(object : Callback {
    override fun onFailure(call: Call, e: IOException) {
      // Calling cancel() makes OkHttp report an IOException; the check keeps that failure off an
      // already cancelled continuation.
      if (!cont.isCancelled) cont.resumeWithException(e)
    }
    override fun onResponse(call: Call, response: Response) {
      // The response is handed over open; the caller must close it, as requestRaw does with use.
      cont.resume(response)
    }
  })
  // Errors from cancel() are swallowed so they cannot escape the cancellation handler.
  cont.invokeOnCancellation { runCatching { cancel() } }
}

/**
 * Cookie-authenticated API client. Keeps the session through a [SessionCookies] instance, sends
 * every request through [http] (or a caller-supplied client), and throws [ApiException] on non-2xx
 * so callers can branch on quota vs auth errors.
 *
 * Response bodies are returned as strings; decoding is left to the call site ([apiJson]).
 */
class ApiClient(
  baseUrl: String,
  private val cookies: SessionCookies,
  private val userAgent: String,
  val http: OkHttpClient = OkHttpClient(),
) {

  /**
   * Trailing slashes are dropped because every path starts with "/"; a base ending in "/" would
   * otherwise produce "//" in the URL.
   */
  val baseUrl: String = baseUrl.trimEnd('/')

  /**
   * Runs an HTTP request and returns its body. [body] (when non-null) is sent verbatim with the
   * `Content-Type: application/json` header — pass a pre-encoded string. Falls back to an empty
   * body for `PUT`/`POST`/`PATCH` when null.
   */
  suspend fun request(
    path: String,
    method: String = "GET",
    body: String? = null,
  ): String {
    // A null body is passed on as null, and newRequest then supplies an empty JSON body for PUT,
    // POST and PATCH.
    return requestRaw(path, method, body?.toRequestBody(JSON))
  }

  /** Sibling of [request] for callers that already hold a prepared [RequestBody] or their own client. */
  suspend fun requestRaw(
    path: String,
    method: String,
    body: RequestBody?,
    client: OkHttpClient = http,
  ): String {
    val response = client.newCall(newRequest(path, method, body)).await()
    response.use { r ->
      val text = r.body?.string().orEmpty()
      // Cookies are taken before the status check, so Set-Cookie headers on a failed response
      // still update the session.
      cookies.accept(r.headers.values("set-cookie"))
      if (!r.isSuccessful) {
        // A 402 may be a media-quota refusal carrying structured per-scope limits; preserve them
        // (parsed once, here) so callers can render the upgrade state without re-parsing the body.
        // Other statuses leave the refusal and limits null.
        throw ApiException(
          status = r.code,
          message = explain(r.code, text),
          refusal = if (r.code == QUOTA_EXCEEDED_STATUS) classifyQuotaRefusal(text) else null,
          code = errorCode(text),
          mediaLimit = if (r.code == QUOTA_EXCEEDED_STATUS) intField(text, "limit") else null,
          mediaPaidLimit = if (r.code == QUOTA_EXCEEDED_STATUS) intField(text, "paidLimit") else null,
        )
      }
      return text
    }
  }

  /** Convenience for bodies built as kotlinx-serialization [JsonObject]s. */
  suspend fun requestJson(
    path: String,
    method: String,
    body: JsonObject,
  ): String = request(path, method, apiJson.encodeToString(JsonObject.serializer(), body))

  /** Builds a request with the accept/origin/user-agent headers and the session cookie, if any. */
  fun newRequest(
    path: String,
    method: String = "GET",
    body: RequestBody? = null,
  ): Request {
    val b = Request.Builder()
      .url(baseUrl + path)
      .header("accept", if (method == "GET") "text/event-stream, application/json" else "application/json")
      .header("origin", baseUrl)
      .header("user-agent", userAgent)
      .method(method, body ?: emptyBodyFor(method))
    // With no stored session, the request goes out without a cookie header.
    cookies.header()?.let { b.header("cookie", it) }
    return b.build()
  }

  /**
   * OkHttp rejects a null body for these methods, so an empty one is sent in its place.
   */
  private fun emptyBodyFor(method: String): RequestBody? = when (method) {
    "PUT", "POST", "PATCH" -> "".toRequestBody(JSON)
    else -> null
  }

  /**
   * Non-JSON or non-object bodies make the parse throw, and the result is null; a blank code also
   * counts as absent.
   */
  private fun errorCode(payload: String): String? = runCatching {
    apiJson.parseToJsonElement(payload).jsonObject["code"]?.jsonPrimitive?.content
  }.getOrNull()?.takeIf { it.isNotBlank() }

  /**
   * A non-numeric value or one outside the Int range makes toInt throw, which yields null instead
   * of failing the error path.
   */
  private fun intField(payload: String, name: String): Int? = runCatching {
    apiJson.parseToJsonElement(payload).jsonObject[name]?.jsonPrimitive?.content?.toInt()
  }.getOrNull()

  private fun explain(status: Int, payload: String): String = runCatching {
    apiJson.parseToJsonElement(payload).jsonObject["message"]?.jsonPrimitive?.content
  }.getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP $status"
}
