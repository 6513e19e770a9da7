package ir.pelvidor.chat

import ir.pelvidor.wire.ChatLocale
import ir.pelvidor.wire.PassCheckoutRequest
import ir.pelvidor.wire.StoreRedeemRequest
import ir.pelvidor.wire.SubscriptionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Plus subscription counter.
 *
 * The server is the authority: every purchase or restore hands the store receipt to it, and what
 * the app shows is only ever what that verdict said.
 *
 * Two billing paths share this store: a store that sells digital goods (via [gateway]), or the
 * server-hosted web checkout ([webCheckout]).
 */
class BillingStore(
    private val billing: BillingApi,
    private val gateway: PurchaseGateway?,
    private val scope: CoroutineScope,
    private val onUnauthorized: () -> Unit,
    private val productId: String = "PelvidorMonthlyPlus",
    private val webCheckout: WebCheckout? = null,
    private val locale: () -> ChatLocale = { ChatLocale.FA },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<BillingState> = _state.asStateFlow()

    /** When purchases were last reconciled with the store. */
    private var lastReconcileAt = 0L

    /** When the offer was last loaded. */
    private var offerLoadedAt = 0L

    /** When we walked the user to the hosted checkout, and what the plan read like then. */
    private var checkoutOpenedAt = 0L
    private var expiryAtCheckout: java.time.Instant? = null

    fun refresh() {
        scope.launch {
            try {
                val status = billing.status()
                _state.update { it.copy(status = status, offline = false) }
                // Checked only after a status was actually fetched.
                settleCheckout(status)
            } catch (e: Throwable) {
                _state.update { it.copy(offline = true) }
                if (e is ApiException && e.unauthorized) {
                    onUnauthorized()
                    // Only an unauthorized answer ends the refresh here; other failures still
                    // re-price the offer and reconcile.
                    return@launch
                }
            }

            webCheckout?.let { web ->
                // Re-price the offer when it is missing or stale.
                val offer = _state.value.offer
                // With the offer loaded at minute 0, a refresh at minute 9 reuses it and one at
                // minute 10 fetches it again.
                if (offer == null || now() - offerLoadedAt >= OFFER_MAX_AGE_MS) {
                    // A stale offer is re-priced with the code it already carries, so a chosen
                    // discount survives.
                    val code = _state.value.offer?.discountCode
                    loadOffer(web, code)
                }
            }

            // Reconcile with the store at most once per RECONCILE_GAP_MS.
            if (now() - lastReconcileAt < RECONCILE_GAP_MS) return@launch
            // Stamped before redeeming, so the gap counts from the attempt, whatever its outcome.
            lastReconcileAt = now()
            redeemAll(announce = false)
        }
    }

    fun subscribe(accountId: String, sku: String = productId) {
        // The hosted checkout, when configured, answers before any store is consulted.
        webCheckout?.let { return checkoutOnWeb(it, sku) }

        // With neither checkout path configured, no coroutine starts.
        val gateway = gateway ?: run {
            _state.update { it.copy(storeUnavailable = true) }
            return
        }

        scope.launch {
            _state.update { it.copy(busy = true, notice = null, refusal = null) }
            when (val outcome = gateway.subscribe(sku, accountId)) {
                is PurchaseOutcome.Bought -> {
                    val granted = redeem(outcome.receipt, announce = true)
                    // A refusal from the server was already set inside redeem, so only acceptance
                    // adds a notice here.
                    if (granted) _state.update { it.copy(notice = BillingNotice.PURCHASED) }
                }
                PurchaseOutcome.Cancelled -> Unit
                PurchaseOutcome.Unavailable -> _state.update { it.copy(storeUnavailable = true) }
                is PurchaseOutcome.Failed -> _state.update {
                    it.copy(refusal = PURCHASE_FAILED)
                }
            }
            _state.update { it.copy(busy = false) }
        }
    }

    fun restore() {
        // The hosted checkout keeps the purchase on the server: there is no store receipt to
        // replay, and `refresh` reads the server's grant.
        if (webCheckout != null) return refresh()

        val gateway = gateway ?: run {
            _state.update { it.copy(storeUnavailable = true) }
            return
        }

        scope.launch {
            _state.update { it.copy(busy = true, notice = null, refusal = null) }
            // This also restarts the reconcile gap, so a refresh within RECONCILE_GAP_MS does not
            // go to the store again.
            lastReconcileAt = now() // an explicit restore always goes to the store
            val rebought = redeemAll(announce = true)
            _state.update {
                it.copy(
                    busy = false,
                    notice = when {
                        // Any receipt refused during the restore has set a refusal, and that
                        // suppresses both RESTORED and NOTHING_TO_RESTORE.
                        it.refusal != null -> it.notice
                        rebought -> BillingNotice.RESTORED
                        else -> BillingNotice.NOTHING_TO_RESTORE
                    },
                )
            }
        }
    }

    fun clear() {
        lastReconcileAt = 0L
        offerLoadedAt = 0L
        checkoutOpenedAt = 0L
        expiryAtCheckout = null
        // With the timestamps zeroed, the next refresh reloads the offer and reconciles at once.
        _state.value = initialState()
    }

    /**
     * Fetch the offer *priced with* [code], so the checkout that follows cannot disagree with the
     * number displayed. A blank code fetches the offer without a discount.
     */
    fun applyDiscount(code: String) {
        val web = webCheckout ?: return
        scope.launch {
            _state.update { it.copy(checkingCode = true, refusal = null) }
            // A code of only whitespace is sent as no code, which drops the discount.
            val normalised = code.trim().ifEmpty { null }
            loadOffer(web, normalised)
            _state.update { it.copy(checkingCode = false) }
        }
    }

    fun acknowledge() {
        _state.update { it.copy(notice = null, refusal = null) }
    }

    private fun initialState(): BillingState = BillingState(webCheckout = webCheckout != null)

    /**
     * On this path "the store refused" means the hosted checkout could not be opened: payment
     * itself happens in the browser, and its outcome comes back only through [refresh].
     */
    private fun checkoutOnWeb(web: WebCheckout, sku: String) {
        scope.launch {
            // unavailable is reset so an earlier failure to open the checkout does not stick on a
            // retry.
            _state.update { it.copy(busy = true, notice = null, refusal = null, storeUnavailable = false) }
            try {
                val offered = billing.checkout(
                    web.path,
                    PassCheckoutRequest(sku, locale(), _state.value.offer?.discountCode),
                )
                // If the browser cannot be opened, nothing is awaited.
                if (web.open(offered.checkoutUrl)) {
                    checkoutOpenedAt = now()
                    // Captured before awaitingPayment is set, so settleCheckout always compares
                    // against the plan as it read before the browser opened.
                    expiryAtCheckout = liveExpiry(_state.value.status)
                    _state.update { it.copy(awaitingPayment = true) }
                } else {
                    _state.update { it.copy(storeUnavailable = true) }
                }
            } catch (e: Throwable) {
                if (e is ApiException && e.unauthorized) onUnauthorized()
                // failed marks errors that are not ApiExceptions; a server refusal sets only its
                // code.
                _state.update {
                    it.copy(
                        refusal = (e as? ApiException)?.code ?: PURCHASE_FAILED,
                        offline = e !is ApiException,
                    )
                }
                // A refused discount reloads the offer from the server.
                if ((e as? ApiException)?.code == DISCOUNT_REFUSED) {
                    loadOffer(web, _state.value.offer?.discountCode)
                }
            }
            _state.update { it.copy(busy = false) }
        }
    }

    private suspend fun loadOffer(web: WebCheckout, discountCode: String?) {
        try {
            val offer = billing.offer(web.path, discountCode)
            offerLoadedAt = now()
            _state.update { it.copy(offer = offer, offline = false) }
        } catch (e: Throwable) {
            if (e is ApiException && e.unauthorized) onUnauthorized()
            _state.update { it.copy(offline = e !is ApiException) }
        }
    }

    /**
     * The user is settled when the plan *has become active* since they left for the checkout —
     * not when it merely reads active, which it does on a device that was already subscribed.
     * After AWAIT_PAYMENT_MS the screen stops waiting.
     */
    private fun settleCheckout(status: SubscriptionStatus) {
        if (!_state.value.awaitingPayment) return
        val activeNow = liveExpiry(status)
        // With no live expiry captured at checkout, any live expiry now counts as a purchase;
        // otherwise the expiry must have moved later. A plan that ran to one instant and now runs
        // a month past it counts, while an unchanged expiry does not.
        val becameActive = activeNow != null && (expiryAtCheckout == null || activeNow.isAfter(expiryAtCheckout))
        when {
            becameActive -> _state.update {
                it.copy(awaitingPayment = false, notice = BillingNotice.PURCHASED)
            }
            // The timeout only stops the waiting and sets no notice, because no purchase was seen.
            now() - checkoutOpenedAt >= AWAIT_PAYMENT_MS ->
                _state.update { it.copy(awaitingPayment = false) }
        }
    }

    private fun liveExpiry(status: SubscriptionStatus?): java.time.Instant? {
        status ?: return null
        if (!status.active) return null
        val raw = status.expiresAt ?: return null
        // An expiry that cannot be parsed is treated as no live plan.
        return runCatching { java.time.Instant.parse(raw) }.getOrNull()
    }

    /** Hands every token the store still holds to the server; returns whether there were any. */
    private suspend fun redeemAll(announce: Boolean): Boolean {
        // No gateway gives an empty list, so this returns false.
        val receipts = gateway?.restore().orEmpty()
        // Receipts are redeemed one after another, and a refused one does not stop the rest.
        receipts.forEach { redeem(it, announce) }
        // True means the store held receipts, not that the server accepted them; a refused receipt
        // shows up as a refusal instead.
        return receipts.isNotEmpty()
    }

    /** One token in. `true` only when the *server* accepted the receipt, not the store. */
    private suspend fun redeem(receipt: PurchaseReceipt, announce: Boolean): Boolean =
        try {
            val verdict = billing.redeem(
                StoreRedeemRequest(
                    productId = receipt.productId,
                    purchaseToken = receipt.purchaseToken,
                    originalJson = receipt.originalJson,
                    dataSignature = receipt.dataSignature,
                ),
            )
            // The server's verdict replaces the status and clears any earlier refusal or failure.
            _state.update { it.copy(status = verdict, refusal = null, offline = false) }
            true
        } catch (e: Throwable) {
            if (e is ApiException && e.unauthorized) onUnauthorized()
            // Background reconciles stay silent on refusal, but an unauthorized answer is still
            // reported.
            if (announce) {
                _state.update {
                    it.copy(
                        refusal = (e as? ApiException)?.code ?: PURCHASE_FAILED,
                        offline = e !is ApiException,
                    )
                }
            }
            false
        }

    private companion object {
        /** How long a loaded offer is reused before it is fetched again. */
        const val OFFER_MAX_AGE_MS = 10L * 60L * 1000L

        /** How long after opening the hosted checkout the screen keeps saying "waiting". */
        const val AWAIT_PAYMENT_MS = 30L * 60L * 1000L

        /** How often [BillingStore.refresh] may go to the store to reconcile purchases. */
        const val RECONCILE_GAP_MS = 15L * 60L * 1000L

        /** Refusal code used when no more specific code is known. */
        const val PURCHASE_FAILED = "purchase_failed"

        /** The server refused the offered discount code. */
        const val DISCOUNT_REFUSED = "discount_refused"
    }
}
