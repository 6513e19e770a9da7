package ir.pelvidor.android.data

import android.app.Application
import android.os.Build
import androidx.activity.ComponentActivity
import ir.pelvidor.android.BuildConfig
import ir.pelvidor.android.store.Purchases
import ir.pelvidor.android.store.StoreIntegration
import ir.pelvidor.android.update.UpdateChecker
import ir.pelvidor.chat.ApiClient
import ir.pelvidor.chat.AuthApi
import ir.pelvidor.chat.AuthStore
import ir.pelvidor.chat.BillingApi
import ir.pelvidor.chat.BillingStore
import ir.pelvidor.chat.ChatApi
import ir.pelvidor.chat.ChatStream
import ir.pelvidor.chat.ConversationStore
import ir.pelvidor.chat.FunnelApi
import ir.pelvidor.chat.FunnelReporter
import ir.pelvidor.chat.GoogleHandoff
import ir.pelvidor.chat.MemoryHandoffStore
import ir.pelvidor.chat.NotificationsApi
import ir.pelvidor.chat.NotificationsStore
import ir.pelvidor.chat.SessionsStore
import ir.pelvidor.chat.UsersApi
import ir.pelvidor.chat.WatchesApi
import ir.pelvidor.chat.WatchesStore
import ir.pelvidor.chat.buildUserAgent
import ir.pelvidor.net.OkHttpFetcher
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Where the app's server is: BuildConfig's hosts, or for a run on this machine the
 * `pelvidor.server` system property, one URL for the API, the fleet socket and the web app.
 */
object ServerUrls {
    private val local: String? get() = System.getProperty("pelvidor.server")
    val api: String get() = local ?: BuildConfig.API_URL
    val ws: String get() = local ?: BuildConfig.WS_URL
    val web: String get() = local ?: BuildConfig.WEB_URL
}

/**
 * Builds the API client over the WebView-shared session cookies, and the stores every screen
 * reads, once per process. Holds the one open conversation.
 */
class AppContainer(private val app: Application) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val cookies = WebViewSessionCookies(ServerUrls.api)
    private val api = ApiClient(ServerUrls.api, cookies, buildUserAgent(BuildConfig.VERSION_NAME, Build.VERSION.RELEASE, Build.MODEL))
    val chat = ChatApi(api, BuildConfig.STORE_ID)
    private val stream = ChatStream(api)
    private val signedOut: () -> Unit = { auth.signedOut() }

    /** The activity purchases launch from, while there is one. */
    var activity: WeakReference<ComponentActivity>? = null

    internal val auth = AuthStore(AuthApi(api), UsersApi(api), cookies, scope)
    val sessions = SessionsStore(chat, scope, signedOut)
    val watches = WatchesStore(WatchesApi(api), scope, signedOut)
    val notifications = NotificationsStore(NotificationsApi(api), scope, signedOut)
    val billing: BillingStore = when (val p = StoreIntegration.purchases(app) { activity?.get() }) {
        is Purchases.Bank -> BillingStore(BillingApi(api), null, scope, signedOut, webCheckout = p.checkout, locale = { AppLocale.current(app) })
        is Purchases.Store -> BillingStore(BillingApi(api, p.redeemPath), p.gateway, scope, signedOut, p.productId, locale = { AppLocale.current(app) })
        else -> error("unknown purchases")
    }
    val funnel = FunnelReporter(PrefsFunnelLedger(app), scope, { id, event ->
        FunnelApi(api).report(id, event, BuildConfig.STORE_ID, BuildConfig.VERSION_NAME)
    })
    val firstRun = FirstRunStore(app)
    val updates = UpdateChecker(app, OkHttpFetcher())
    val handoff = GoogleHandoff(MemoryHandoffStore())

    private var conversation: ConversationStore? = null
    private var conversationJob: Job? = null

    init {
        // Only a genuinely new install (never updated from an older version) reports the funnel.
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        funnel.start(freshInstall = info.firstInstallTime == info.lastUpdateTime)
    }

    /** The open conversation for [sessionId], opening it (and closing any other) when needed. */
    fun conversation(sessionId: String): ConversationStore =
        conversation?.takeIf { it.sessionId == sessionId } ?: run {
            closeConversation()
            val job = SupervisorJob(scope.coroutineContext[Job])
            ConversationStore(sessionId, chat, stream, CoroutineScope(scope.coroutineContext + job), { AppLocale.current(app) }, sessions::upsert, signedOut)
                .also { conversation = it; conversationJob = job; it.start() }
        }

    /** Drops the open conversation and its live stream. */
    fun closeConversation() {
        conversationJob?.cancel()
        conversationJob = null
        conversation = null
    }
}
