package ir.pelvidor.android.data

import android.content.Context

import ir.pelvidor.android.onboarding.OnboardingActivity
import ir.pelvidor.chat.FirstRunPrompt
import ir.pelvidor.chat.FirstRunPrompts
import ir.pelvidor.chat.PromptLedger
import ir.pelvidor.wire.ChatMessage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the first-run prompt ledger ([FirstRunPrompts]) in SharedPreferences and exposes it as a
 * `StateFlow`: counted messages, priced answers, onboarding completion and the rate-app state.
 */
class FirstRunStore(private val context: Context) {
    /**
     * Keys: counted, priced, rate_deferred_at, rate_closed. `setupDone` is never stored and
     * is re-derived on load.
     */
    private val prefs = context.getSharedPreferences("ppf-first-run", Context.MODE_PRIVATE)

    private val _ledger = MutableStateFlow(load())

    /** The live ledger + derived onboarding signal. */
    val ledger: StateFlow<PromptLedger> = _ledger.asStateFlow()

    /** Re-reads whether onboarding is done; not persisted. */
    fun refresh() {
        // Replaces only `setupDone`; the other fields and the stored prefs stay as they are.
        _ledger.value = _ledger.value.copy(setupDone = !OnboardingActivity.shouldShow(context))
    }

    /**
     * Folds [messages] into the ledger, persisting only when it changed (a resume or a replace re-sees
     * the same messages and must NOT advance the count). Returns the priced-answer count.
     */
    fun record(messages: List<ChatMessage>): Int {
        val next = FirstRunPrompts.record(_ledger.value, messages)
        // An unchanged ledger skips both the disk write and the flow emission.
        if (next != _ledger.value) save(next)
        return next.pricedAnswers
    }

    /**
     * The prompt currently due for the ledger, given whether rating may be asked for.
     */
    fun due(canRate: Boolean): FirstRunPrompt? = FirstRunPrompts.due(_ledger.value, canRate)

    fun deferRate() {
        // Persists without comparing, even when the ledger is unchanged.
        save(FirstRunPrompts.deferRate(_ledger.value))
    }

    fun rated() {
        save(FirstRunPrompts.rated(_ledger.value))
    }

    private fun load(): PromptLedger = PromptLedger(
        counted = prefs.getString("counted", "").orEmpty().split(',').filter { it.isNotEmpty() },
        pricedAnswers = prefs.getInt("priced", 0),
        setupDone = !OnboardingActivity.shouldShow(context),
        // -1 marks "never deferred".
        rateDeferredAt = prefs.getInt("rate_deferred_at", -1).let { if (it < 0) null else it },
        rateClosed = prefs.getBoolean("rate_closed", false),
    )

    private fun save(next: PromptLedger) {
        prefs.edit()
            .putString("counted", next.counted.joinToString(","))
            .putInt("priced", next.pricedAnswers)
            .putInt("rate_deferred_at", next.rateDeferredAt ?: -1)
            .putBoolean("rate_closed", next.rateClosed)
            .apply()
        // Memory updates at once, while `apply()` writes to disk asynchronously.
        _ledger.value = next
    }
}
