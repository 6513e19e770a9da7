package ir.pelvidor.android.ui

import ir.pelvidor.android.data.AppContainer
import ir.pelvidor.android.ui.chat.NewWatch
import ir.pelvidor.chat.WatchRefusal
import ir.pelvidor.wire.ChatLocale

/** Creates a watch from the entered [NewWatch] in the current locale and returns the store's result. */
internal class SignedInShellAffordance(private val container: AppContainer, private val locale: ChatLocale) {
    /**
     * Named arguments keep each field tied to its parameter whatever the order. The refusal, or
     * null, is returned unchanged.
     */
    suspend operator fun invoke(watch: NewWatch): WatchRefusal? = container.watches.create(
        query = watch.query,
        category = watch.category,
        targetPrice = watch.targetPrice,
        baselinePrice = watch.baselinePrice,
        currency = watch.currency,
        days = watch.days,
        locale = locale,
        mode = watch.mode,
        pageUrl = watch.pageUrl,
    )
}
