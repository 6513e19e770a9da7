package ir.pelvidor.android.ui

import ir.pelvidor.chat.WatchesStore

/** Cancels one price watch. */
internal class WatchCancel(private val store: WatchesStore) : (String) -> Unit {
    /**
     * This lets the store serve as a plain (String) -> Unit callback. The key is passed through
     * unchanged.
     */
    override fun invoke(key: String) = store.cancel(key)
}
