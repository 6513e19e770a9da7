/*
 * Turns a device's manufacturer and brand strings into an OemFamily, and lists for each family the
 * vendor auto-start screens to try, in order. oemFamily feeds autostartComponents, and an empty
 * list from autostartComponents tells the caller that the family gets advice only.
 */
package ir.pelvidor.android.onboarding

/** Maps the manufacturer/brand strings onto an [OemFamily]; anything unrecognised is [OemFamily.STOCK]. */
fun oemFamily(manufacturer: String?, brand: String? = null): OemFamily {
    // Nulls are dropped and what remains is joined and lowercased, so a keyword in either string
    // counts; for example ("Xiaomi", "Redmi") becomes "xiaomi redmi" and matches MIUI.
    val s = listOfNotNull(manufacturer, brand).joinToString(" ").lowercase()
    // Branches are tested top to bottom and the first substring hit wins. For example, "oneplus"
    // maps to COLOR_OS, and a string holding both "honor" and "samsung" maps to EMUI.
    return when {
        s.contains("xiaomi") || s.contains("redmi") || s.contains("poco") -> OemFamily.MIUI
        s.contains("huawei") || s.contains("honor") -> OemFamily.EMUI
        s.contains("oppo") || s.contains("realme") || s.contains("oneplus") -> OemFamily.COLOR_OS
        s.contains("vivo") || s.contains("iqoo") -> OemFamily.FUNTOUCH
        s.contains("samsung") -> OemFamily.ONE_UI
        else -> OemFamily.STOCK
    }
}

/**
 * The vendor auto-start-manager candidates for a family, in the order they should be tried.
 *
 * [OemFamily.ONE_UI] and [OemFamily.STOCK] list nothing; they only get advice.
 */
fun autostartComponents(family: OemFamily): List<AutostartTarget> = when (family) {
    OemFamily.MIUI -> listOf(
        AutostartTarget("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        AutostartTarget("com.miui.securitycenter", "com.miui.powercenter.PowerSettings"),
    )
    OemFamily.EMUI -> listOf(
        AutostartTarget("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        AutostartTarget("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
    )
    // Try a few across ROM generations.
    OemFamily.COLOR_OS -> listOf(
        AutostartTarget("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        AutostartTarget("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        AutostartTarget("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
    )
    OemFamily.FUNTOUCH -> listOf(
        AutostartTarget("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        AutostartTarget("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
    )
    // An empty list here is what makes OnboardingActivity show an informational note instead of an
    // actionable auto-start step.
    OemFamily.ONE_UI -> emptyList()
    OemFamily.STOCK -> emptyList()
}
