package ir.pelvidor.parse

/** One in-store offer's identity: its name, an optional image and its key. */
data class InStoreBase(val name: String, val image: String? = null, val key: String)
