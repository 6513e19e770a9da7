package ir.pelvidor.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [HttpFetcher] over OkHttp. Every status comes back as a [FetchResponse] (only I/O failures
 * throw); redirects are followed only when the request asks for it, and an unfollowed one
 * carries its Location header.
 *
 * For a run on this machine the `pelvidor.sites` system property names the stand-in sites
 * (stubs/server): every request then goes there with the site's host as the first path segment,
 * and the response's URLs read as the site's own.
 */
class OkHttpFetcher(private val client: OkHttpClient = OkHttpClient()) : HttpFetcher {
    override suspend fun fetch(request: FetchRequest): FetchResponse = withContext(Dispatchers.IO) {
        val call = client.newBuilder()
            .callTimeout(request.timeoutMs, TimeUnit.MILLISECONDS)
            .followRedirects(request.followRedirects)
            .followSslRedirects(request.followRedirects)
            .build()
            .newCall(
                Request.Builder()
                    .url(toStandIn(request.url))
                    .headers(request.headers.toHeaders())
                    .method(request.method.uppercase(), request.body?.let { it.text.toRequestBody(it.contentType.toMediaType()) })
                    .build(),
            )
        call.execute().use { response ->
            FetchResponse(
                status = response.code,
                url = fromStandIn(response.request.url.toString()),
                contentType = response.header("Content-Type"),
                bytes = response.body?.bytes() ?: ByteArray(0),
                location = response.header("Location")?.let(::fromStandIn),
            )
        }
    }

    private val standIn: String? get() = System.getProperty("pelvidor.sites")?.trimEnd('/')

    private fun toStandIn(url: String): String {
        val base = standIn ?: return url
        val site = url.toHttpUrl()
        return "$base/${site.host}${site.encodedPath}" + (site.encodedQuery?.let { "?$it" } ?: "")
    }

    private fun fromStandIn(url: String): String {
        val base = standIn ?: return url
        return if (url.startsWith("$base/")) "https://" + url.removePrefix("$base/") else url
    }
}
