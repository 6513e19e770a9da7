/*
 * Suspends while the watches store previews the given URL, returning its Result as is.
 */
package ir.pelvidor.android.ui

import ir.pelvidor.chat.WatchesStore
import ir.pelvidor.wire.WatchPreviewResponse

internal class SignedInShellPreviewWatch(private val store: WatchesStore) {
    suspend operator fun invoke(url: String): Result<WatchPreviewResponse> {
        return store.preview(url)
    }
}
