/*
 * Copies a pending update manifest from the container into a MutableState, so composables reading
 * that state recompose.
 */
package ir.pelvidor.android.ui

import androidx.compose.runtime.MutableState

import ir.pelvidor.android.data.AppContainer
import ir.pelvidor.android.update.UpdateManifest

/**
 * Makes a single check per call rather than collecting a stream, so later prompts need another
 * call.
 */
internal suspend fun observePendingUpdatePrompt(
    container: AppContainer,
    updatePrompt: MutableState<UpdateManifest?>,
) {
    // Only a pending manifest replaces the current prompt.
    container.updates.pendingPrompt()?.let { manifest ->
        updatePrompt.value = manifest
    }
}
