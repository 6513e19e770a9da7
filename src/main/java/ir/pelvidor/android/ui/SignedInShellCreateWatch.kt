/*
 * Creates a watch from a NewWatch plus the shell's fixed locale, returning the store's
 * WatchRefusal or null.
 */
package ir.pelvidor.android.ui

import ir.pelvidor.android.data.AppContainer
import ir.pelvidor.android.ui.chat.NewWatch
import ir.pelvidor.chat.WatchRefusal
import ir.pelvidor.wire.ChatLocale

internal class SignedInShellCreateWatch(private val container: AppContainer, private val locale: ChatLocale) {
    suspend operator fun invoke(watch: NewWatch): WatchRefusal? {
        // Arguments are passed by position, so this order must match create's parameters, with
        // locale between days and mode.
        return container.watches.create(
            watch.query,
            watch.category,
            watch.targetPrice,
            watch.baselinePrice,
            watch.currency,
            watch.days,
            locale,
            watch.mode,
            watch.pageUrl,
        )
    }
}
