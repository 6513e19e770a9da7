/*
 * Unchecked exception whose message rounds the wait up to whole seconds, so 1500 ms reads 2s.
 */
package ir.pelvidor.sources

import kotlin.math.ceil

class TorobRateBudgetError(waitMs: Long) :
    RuntimeException("torob rate budget exhausted (needs ${ceil(waitMs / 1000.0).toLong()}s)")
