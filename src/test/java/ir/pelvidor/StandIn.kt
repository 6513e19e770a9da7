package ir.pelvidor

import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The stand-in server of stubs/server, started once per test class loader on a free port. */
object StandIn {
    val url: String by lazy {
        val process = ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true)
            .apply { environment()["PORT"] = "0" }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        val first = output.readLine() ?: error("the stand-in server did not start (npm ci --prefix stubs/server?)")
        val port = Regex("listening on (\\d+)").find(first)?.groupValues?.get(1) ?: error(first + output.readText())
        thread(isDaemon = true) { output.forEachLine { println("stand-in: $it") } }
        "http://127.0.0.1:$port"
    }

    /** Calls [path] on the stand-in (a JSON POST when [body] is given) and returns the answer's text. */
    fun call(path: String, cookie: String? = null, body: String? = null): String {
        val request = Request.Builder().url(url + path).apply {
            cookie?.let { header("Cookie", it) }
            body?.let { post(it.toRequestBody("application/json".toMediaType())) }
        }.build()
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }
}
