package ir.pelvidor.android.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import ir.pelvidor.agent.sessionCookieFrom
import ir.pelvidor.android.MainActivity
import ir.pelvidor.android.R
import ir.pelvidor.android.data.ServerUrls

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

/**
 * Keeps the process alive so the agent connection survives the Activity dying
 * (back-press, swipe-away, recents).
 *
 * A started, sticky service that is not bound to the Activity. It polls the
 * WebView's session cookie and tells the runtime to connect or disconnect when
 * the session appears or goes away.
 *
 * ### Foreground only while the crawler is busy
 * Entering foreground is immediate; leaving it waits out [IDLE_LINGER_MS].
 */
@Suppress("TooGenericExceptionCaught")
public class CrawlAgentService : Service() {

    /**
     * The main looper runs polling, demotion and busy changes, so foreground and lastCookie only
     * change on one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set in onCreate before the first poll is posted.
     */
    private lateinit var runtime: AgentRuntime

    public companion object {
        /**
         * Start the service. The platform can refuse, and a refused start must
         * not crash the caller.
         */
        public fun start(context: Context) {
            // A plain startService call; the platform can refuse it while the app is in the
            // background, so failure is only logged.
            runCatching {
                context.startService(Intent(context, CrawlAgentService::class.java))
            }.onFailure { Log.w(TAG, "could not start agent: ${it.message}") }
        }

    }

    /**
     * True only after startForeground succeeded; keeps enter and leave from repeating.
     */
    private var foreground = false
    /**
     * One instance, so removeCallbacks can cancel a pending demotion.
     */
    private val demote = Runnable { leaveForeground() }

    /**
     * The session cookie last passed to [AgentRuntime.syncAuth].
     */
    private var lastCookie: String? = null

    private val cookiePoll =
        object : Runnable {
            override fun run() {
                // A failed cookie read counts as no session, so a connected runtime is
                // disconnected.
                val cookie = runCatching {
                    sessionCookieFrom(
                        CookieManager.getInstance().getCookie(ServerUrls.web),
                    )
                }.getOrNull()
                // lastCookie starts null, so a first poll with no session never calls syncAuth.
                if (cookie != lastCookie) {
                    lastCookie = cookie
                    Log.i(TAG, if (cookie != null) "session found — connecting" else "signed out — disconnecting")
                    // The runtime is told exactly once per change.
                    runtime.syncAuth(cookie)
                }
                handler.postDelayed(this, COOKIE_POLL_MS)
            }
        }

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // Built here, not lazily: the service owns the connection.
        runtime = AgentRuntime(applicationContext) { onBusyChanged(it) }
        runtime.start()
        handler.post(cookiePoll)
    }

    override fun onDestroy() {
        // Cancel the pending poll and demotion before stopping the runtime, so neither touches it
        // afterwards.
        handler.removeCallbacks(cookiePoll)
        handler.removeCallbacks(demote)
        leaveForeground()
        runtime.stop()
        super.onDestroy()
    }

    /** START_STICKY: the system recreates the service if it is killed. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Enter the foreground the moment the crawler has work, leave it only
     * once it has been idle longer than [IDLE_LINGER_MS]. Fed by the
     * runtime's own busy signal.
     */
    private fun onBusyChanged(busy: Boolean) {
        handler.post {
            // Busy again within the linger cancels demotion: idle at 0 s, busy at 30 s keeps the
            // foreground.
            handler.removeCallbacks(demote)
            if (busy) {
                enterForeground()
            } else {
                // Posted even when not in the foreground; leaveForeground then returns early.
                handler.postDelayed(demote, IDLE_LINGER_MS)
            }
        }
    }

    private fun enterForeground() {
        if (foreground) return
        // The platform may refuse a foreground start; log it instead of crashing.
        runCatching { ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), foregroundType()) }
            .onSuccess { foreground = true }
            .onFailure { Log.w(TAG, "could not enter foreground: ${it.message}") }
    }

    private fun leaveForeground() {
        if (!foreground) return
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        foreground = false
    }

    private fun foregroundType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.agent_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.agent_channel_description)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /** The ongoing notification shown while the service is in the foreground. */
    private fun notification(): Notification {
        // FLAG_IMMUTABLE is required from API 31; tapping opens MainActivity.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.agent_notification_title))
            .setContentText(getString(R.string.agent_notification_text))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentIntent(open)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
