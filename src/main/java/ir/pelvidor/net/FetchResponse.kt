package ir.pelvidor.net

class FetchResponse(
    val status: Int,
    val url: String, // final URL after redirects
    val contentType: String?,
    val bytes: ByteArray,
    val location: String? = null, // Location header, if any
) {
    /**
     * Only 2xx counts as ok; an unfollowed 3xx redirect is not ok.
     */
    val ok get() = status in 200..299
    fun text(): String = bytes.decodeToString()
}
