@file:JvmName("CrawlAgentServiceKt")

package ir.pelvidor.android.agent

internal const val CHANNEL_ID = "crawl-agent"
/**
 * startForeground rejects id 0; reusing one id keeps a single notification.
 */
internal const val NOTIFICATION_ID = 1

/**
 * How often the service re-reads the WebView's session cookie to decide
 * whether the agent should be connected.
 */
internal const val COOKIE_POLL_MS = 5_000L

/**
 * How long the crawler must stay idle before the service leaves the
 * foreground.
 */
internal const val IDLE_LINGER_MS = 60_000L
