package ir.pelvidor.chat

/**
 * A web checkout: its [path], and [open], which reports whether it opened anything.
 */
class WebCheckout(val path: String, val open: (url: String) -> Boolean)
