package ir.pelvidor.chat

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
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
