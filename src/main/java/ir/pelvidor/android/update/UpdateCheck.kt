package ir.pelvidor.android.update

/** Outcome of a user-initiated "check for updates" tap. */
sealed interface UpdateCheck {
    data object UpToDate : UpdateCheck

    /**
     * Carries the feed's manifest for the release being offered.
     */
    data class Available(val manifest: UpdateManifest) : UpdateCheck

    /** The check itself failed, so we couldn't tell. */
    data object Failed : UpdateCheck
}
