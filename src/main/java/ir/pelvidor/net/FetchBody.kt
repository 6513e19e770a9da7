package ir.pelvidor.net

/**
 * Outbound request body for [FetchRequest.body], built as JSON ([json]) or as
 * `application/x-www-form-urlencoded` ([form]).
 */
data class FetchBody(val contentType: String, val text: String) {
    companion object {
        fun json(text: String) = FetchBody("application/json", text)
        /**
         * Only the form variant declares a charset; the JSON type carries none.
         */
        fun form(text: String) = FetchBody("application/x-www-form-urlencoded; charset=UTF-8", text)
    }
}
