package ir.pelvidor.android.update

/**
 * Where "open the store to update" goes. [appPackage] is the store's installed app id used to
 * target it; [deepLink] deep-links straight to the listing; [listing] is the always-works web page.
 * Supplied by `StoreIntegration`.
 */
data class StoreLinks(val appPackage: String?, val deepLink: String?, val listing: String)
