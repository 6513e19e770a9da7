package ir.pelvidor.android.ui

import ir.pelvidor.chat.WatchesStore

/** Cancels one price watch. */
internal class WatchCancel(private val store: WatchesStore) : (String) -> Unit {
    /**
     * This lets the store serve as a plain (String) -> Unit callback. The id is passed through
     * unchanged.
     */
    override fun invoke(id: String) = store.cancel(id)
}
