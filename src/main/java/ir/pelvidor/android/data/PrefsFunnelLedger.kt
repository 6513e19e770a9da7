/*
 * Stores the funnel ledger's install id, enabled flag and reached/sent sets in the "ppf-funnel"
 * preferences, reading storage on every get and saving with an asynchronous apply on every set.
 */
package ir.pelvidor.android.data

import android.content.Context

import ir.pelvidor.chat.FunnelLedger

/**
 * SharedPreferences-backed [FunnelLedger].
 */
class PrefsFunnelLedger(context: Context) : FunnelLedger {
    private val prefs = context.getSharedPreferences("ppf-funnel", Context.MODE_PRIVATE)

    /**
     * Null until a value is first written.
     */
    override var installId: String?
        get() = prefs.getString("install_id", null)
        set(value) { prefs.edit().putString("install_id", value).apply() }

    override var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) { prefs.edit().putBoolean("enabled", value).apply() }

    /**
     * Returns a copy, so changing it saves nothing; assign a whole new set to persist.
     */
    override var reached: Set<String>
        get() = prefs.getStringSet("reached", emptySet()).orEmpty().toSet()
        set(value) { prefs.edit().putStringSet("reached", value).apply() }

    override var sent: Set<String>
        get() = prefs.getStringSet("sent", emptySet()).orEmpty().toSet()
        set(value) { prefs.edit().putStringSet("sent", value).apply() }
}
