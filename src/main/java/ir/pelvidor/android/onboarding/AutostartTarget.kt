package ir.pelvidor.android.onboarding

/**
 * A vendor auto-start-manager screen, as an explicit package + class so it can be fired with
 * `Intent.setClassName`. Each OEM lists several and the caller takes the first that resolves
 * (`PackageManager.resolveActivity`).
 */
data class AutostartTarget(
    val pkg: String,
    val cls: String,
)
