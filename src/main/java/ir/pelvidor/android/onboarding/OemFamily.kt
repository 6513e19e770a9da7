package ir.pelvidor.android.onboarding

/**
 * Which Android "OEM skin" is in use, because auto-start guidance differs by vendor; an unknown
 * skin is [STOCK] and gets the generic guidance.
 */
enum class OemFamily { MIUI, EMUI, COLOR_OS, FUNTOUCH, ONE_UI, STOCK }
