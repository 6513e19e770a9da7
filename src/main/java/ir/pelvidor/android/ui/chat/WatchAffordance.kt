package ir.pelvidor.android.ui.chat

import ir.pelvidor.chat.WatchRefusal

/**
 * The wiring that lets a chat answer offer a "watch this" action.
 *
 * [create] is given the watch to arm and resolves with a [WatchRefusal].
 */
class WatchAffordance(
    /** The cap on active watches. */
    val maxActive: Int,
    val create: suspend (NewWatch) -> WatchRefusal?,
    /** The query texts of the watches already armed. */
    val watchedQueries: Set<String> = emptySet(),
)
