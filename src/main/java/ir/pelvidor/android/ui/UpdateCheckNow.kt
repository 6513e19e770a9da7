package ir.pelvidor.android.ui

import ir.pelvidor.android.update.UpdateCheck
import ir.pelvidor.android.update.UpdateChecker

/** Runs one update check on demand. */
internal class UpdateCheckNow(private val checker: UpdateChecker) : suspend () -> UpdateCheck {
    /**
     * This suspends until the checker returns, so it must be called from a coroutine.
     */
    override suspend fun invoke(): UpdateCheck = checker.checkNow()
}
