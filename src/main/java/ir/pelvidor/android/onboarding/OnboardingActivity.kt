/*
 * Runs the first-run setup screen. It reads the current notification and battery-optimisation
 * grants into Compose state, builds the step list and optional note for the device's OEM family,
 * and passes them to OnboardingScreen. Grants are read again on every resume, so a change made in
 * system settings shows up as a done step when the user returns. The start action stores the seen
 * flag in shared preferences, records the SETUP_DONE funnel step and finishes; shouldShow reads
 * that same flag.
 */
package ir.pelvidor.android.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import ir.pelvidor.android.PelvidorApp
import ir.pelvidor.android.MainActivity
import ir.pelvidor.android.R
import ir.pelvidor.android.data.AppLocale
import ir.pelvidor.android.ui.SystemBars
import ir.pelvidor.android.ui.theme.PelvidorTheme
import ir.pelvidor.chat.AppFunnelEvent

/**
 * Onboarding wizard: Notifications → Battery → Auto-start, all skippable.
 *
 * On finish it marks itself seen and, when it is the task root, starts [MainActivity].
 */
class OnboardingActivity : ComponentActivity() {

    /**
     * Both are Compose state, so any change from refreshGrants or the permission callback
     * recomposes the screen. refreshGrants in onCreate overwrites these initial values before
     * content is set.
     */
    private var notificationsGranted by mutableStateOf(true)
    private var batteryExempt by mutableStateOf(false)

    // Re-read on resume covers grants made in system settings too.
    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { notificationsGranted = it }

    override fun attachBaseContext(newBase: Context) {
        // Every getString call in this activity resolves against the context returned by
        // AppLocale.wrap.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SystemBars.prepareTransparentBars(this)

        // Runs before setContent, so the first composition already sees the real grant values.
        refreshGrants()
        val family = oemFamily(Build.MANUFACTURER, Build.BRAND)
        setContent {
            PelvidorTheme {
                // steps and note are called inside composition and read the state-backed fields,
                // so a grant change rebuilds the step list with updated done flags.
                OnboardingScreen(
                    steps = steps(family),
                    note = note(family),
                    onPrivacy = { startActivity(Intent(this, PrivacyActivity::class.java)) },
                    onStart = {
                        markSeen(this)
                        // The first-run wizard ended: record the funnel's SETUP_DONE step.
                        (application as PelvidorApp).container.funnel.reach(AppFunnelEvent.SETUP_DONE)
                        if (isTaskRoot) {
                            // When the activity is not the task root, finish() alone returns the
                            // user to the activity beneath it.
                            startActivity(Intent(this, MainActivity::class.java))
                        }
                        finish()
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshGrants()
    }

    private fun refreshGrants() {
        // Below API 33 (TIRAMISU), notifications need no runtime permission, so they count as
        // granted. If PowerManager is unavailable, the app counts as not exempt.
        notificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        batteryExempt = ContextCompat.getSystemService(this, PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(packageName) ?: false
    }

    internal fun steps(family: OemFamily): List<OnboardingStep> = buildList {
        // The notification step exists only on API 33 and above, so the list holds one to three
        // steps. For example, MIUI on API 34 gives three steps, and STOCK on API 30 gives only the
        // battery step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(OnboardingStep(
                title = getString(R.string.onboarding_notifications_title),
                body = getString(R.string.onboarding_notifications_body),
                actionLabel = getString(R.string.onboarding_notifications_action),
                done = notificationsGranted,
                onAction = { askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS) },
            ))
        }
        add(OnboardingStep(
            title = getString(R.string.onboarding_battery_title),
            body = getString(R.string.onboarding_battery_body),
            actionLabel = getString(R.string.onboarding_battery_action),
            done = batteryExempt,
            onAction = ::requestBatteryExemption,
        ))
        // A real button only where the family has vendor auto-start screens; otherwise the same
        // advice ships as an informational note.
        if (autostartComponents(family).isNotEmpty()) {
            // done is fixed at false because no auto-start state is read, so this step never shows
            // as completed.
            add(OnboardingStep(
                title = getString(R.string.onboarding_autostart_title),
                body = autostartAdvice(family),
                actionLabel = getString(R.string.onboarding_autostart_action),
                done = false,
                onAction = { openAutostartSettings(family) },
            ))
        }
    }

    /**
     * This is the complement of the auto-start step in steps: for any family, exactly one of the
     * two is produced, and both use the same advice text.
     */
    internal fun note(family: OemFamily): OnboardingNote? =
        if (autostartComponents(family).isNotEmpty()) {
            null
        } else {
            OnboardingNote(
                title = getString(R.string.onboarding_autostart_note_title),
                body = autostartAdvice(family),
            )
        }

    private fun autostartAdvice(family: OemFamily): String = getString(
        when (family) {
            OemFamily.MIUI -> R.string.onboarding_autostart_miui
            OemFamily.EMUI -> R.string.onboarding_autostart_emui
            OemFamily.COLOR_OS -> R.string.onboarding_autostart_coloros
            OemFamily.FUNTOUCH -> R.string.onboarding_autostart_funtouch
            OemFamily.ONE_UI -> R.string.onboarding_autostart_oneui
            OemFamily.STOCK -> R.string.onboarding_autostart_generic
        },
    )

    /**
     * Try each auto-start candidate for the family in order; take the first that resolves AND
     * launches. A resolvable-but-unlaunchable component falls through to the next candidate.
     */
    private fun openAutostartSettings(family: OemFamily) {
        for (target in autostartComponents(family)) {
            val intent = Intent().setClassName(target.pkg, target.cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // resolveActivity returning null means no such component exists on this ROM, so the
            // loop moves to the next candidate without trying to launch it.
            if (packageManager.resolveActivity(intent, 0) == null) continue
            // runCatching absorbs exceptions from startActivity, such as a SecurityException for a
            // non-exported activity, so a failed launch falls through to the next candidate.
            if (runCatching { startActivity(intent) }.isSuccess) return
        }
        // No target for this family (or none launched) — the OS's own app-details screen.
        runCatching {
            // Any failure of this fallback is swallowed, so the button then does nothing visible.
            val uri = Uri.fromParts("package", packageName, null)
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
        }
    }

    internal fun requestBatteryExemption() {
        // Returns without doing anything if the app is already exempt, so the system dialog is not
        // shown again.
        if (batteryExempt) return
        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:$packageName"))
        // If the per-app request cannot be started, this opens the general battery-optimisation
        // list instead; a failure there is also ignored.
        runCatching { startActivity(direct) }.onFailure {
            runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
        }
    }

    companion object {
        /**
         * shouldShow stays true until markSeen writes true under this key. apply() updates the
         * in-memory preferences at once, so a later shouldShow returns false straight away.
         */
        private const val PREFS = "ppf-onboarding"
        private const val KEY_SEEN = "seen"

        fun shouldShow(context: Context): Boolean =
            !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SEEN, false)

        fun markSeen(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_SEEN, true).apply()
        }
    }
}
