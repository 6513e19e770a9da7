package ir.pelvidor.android.ui

import ir.pelvidor.android.update.UpdateChecker

/** Opens the download page for an available update (see [UpdateCheckNow]). */
internal class UpdateOpenPage(private val checker: UpdateChecker) : () -> Unit {
    /**
     * This only delegates to the checker. Nothing here confirms that an update is available.
     */
    override fun invoke() = checker.openUpdatePage()
}
