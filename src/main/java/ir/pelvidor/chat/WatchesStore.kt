package ir.pelvidor.chat

import ir.pelvidor.wire.ChatLocale
import ir.pelvidor.wire.CreateWatchRequest
import ir.pelvidor.wire.Currency
import ir.pelvidor.wire.PriceWatchCategory
import ir.pelvidor.wire.PriceWatchMode
import ir.pelvidor.wire.PriceWatchStatus
import ir.pelvidor.wire.WatchPreviewResponse
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the user's price watches.
 *
 * Writes land on the server first and the store refetches.
 *
 * 401 is reported through [onUnauthorized], never handled here.
 */
class WatchesStore(
    private val watches: WatchesApi,
    private val scope: CoroutineScope,
    private val onUnauthorized: () -> Unit,
) {
    private val _state = MutableStateFlow(WatchesState())
    val state: StateFlow<WatchesState> = _state.asStateFlow()

    /** Marks the state as loading and refetches the list. */
    fun refresh() {
        scope.launch {
            // The flag is raised only once the coroutine runs, and load clears it on both success
            // and failure.
            _state.update { it.copy(loading = true) }
            load()
        }
    }

    /** Null on success; otherwise the reason the watch was refused. */
    suspend fun create(
        query: String,
        category: PriceWatchCategory,
        targetPrice: Long,
        baselinePrice: Long,
        currency: Currency,
        days: Int,
        locale: ChatLocale,
        mode: PriceWatchMode = PriceWatchMode.MARKET,
        pageUrl: String? = null,
    ): WatchRefusal? =
        try {
            // The page URL is sent only in PAGE mode.
            watches.create(
                CreateWatchRequest(query, category, targetPrice, currency, baselinePrice, days.toLong(),
                    mode, pageUrl.takeIf { mode == PriceWatchMode.PAGE }, locale),
            )
            // load catches its own errors, so a failed refetch still returns null: the watch was
            // created.
            load()
            null
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            val api = e as? ApiException
            // A 401 is reported, and the caller still gets a refusal.
            if (api?.unauthorized == true) onUnauthorized()
            // A non-API error or an unmapped code has a null or unknown code, so it becomes
            // FAILED.
            val refusal = api?.code.refusalOf()
            // Refetch so the counts match the server's limit.
            if (refusal == WatchRefusal.LIMIT_REACHED) load()
            refusal
        }

    /** Previews a page; a failure carries a [WatchRefusedException]. */
    suspend fun preview(url: String): Result<WatchPreviewResponse> =
        Result.runCatching { watches.preview(url) }
            .recoverCatching { throwable ->
                val api = throwable as? ApiException
                if (api?.unauthorized == true) onUnauthorized()
                val refusal = api?.code.refusalOf()
                // Refetch so the counts match the server's limit.
                if (refusal == WatchRefusal.LIMIT_REACHED) load()
                // This is thrown inside recoverCatching, so it becomes the Result's failure
                // instead of reaching the caller.
                throw WatchRefusedException(refusal)
            }

    /**
     * This returns at once, and the flipped row is visible before the server call starts.
     */
    fun cancel(id: String) {
        // Optimistic flip before the server answers.
        // update (not a bare assignment) so a load landing first is not stamped out by ours.
        _state.update { current ->
            val watches = current.watches.map { watch ->
                if (watch.id == id) watch.copy(status = PriceWatchStatus.CANCELLED) else watch
            }
            // The cancelled row no longer counts as active; clamped, never negative.
            current.copy(watches = watches, activeCount = (current.activeCount - 1).coerceAtLeast(0))
        }
        scope.launch {
            try {
                watches.cancel(id)
            } catch (e: Throwable) {
                // A failed cancel is swallowed, and the refetch then shows whatever status the
                // server kept.
                if ((e as? ApiException)?.unauthorized == true) onUnauthorized()
            }
            // The refetch, not this flip, is the authority.
            load()
        }
    }

    /** Resets to the empty state. */
    fun clear() {
        _state.value = WatchesState()
    }

    /** Maps the server's error code to a refusal. */
    private fun String?.refusalOf() = when (this) {
        "watch_requires_plan" -> WatchRefusal.REQUIRES_PLAN
        "watch_limit_reached" -> WatchRefusal.LIMIT_REACHED
        "watch_page_unreadable" -> WatchRefusal.PAGE_UNREADABLE
        "watch_page_no_price" -> WatchRefusal.PAGE_NO_PRICE
        "watch_already_exists" -> WatchRefusal.DUPLICATE
        "watch_free_trial_used" -> WatchRefusal.FREE_TRIAL_USED
        else -> WatchRefusal.FAILED
    }

    /** Refetches the list; on failure keeps the rows and flags offline. */
    private suspend fun load() {
        try {
            val response = watches.list()
            _state.update { current ->
                current.copy(
                    watches = response.watches,
                    activeCount = response.activeCount.toInt(),
                    maxActive = response.maxActive.toInt(),
                    loading = false,
                    offline = false,
                )
            }
        } catch (e: Throwable) {
            // Rows and counts stay as they were, and loading still drops so the list does not
            // keep loading.
            _state.update { current -> current.copy(loading = false, offline = true) }
            if ((e as? ApiException)?.unauthorized == true) onUnauthorized()
        }
    }
}
