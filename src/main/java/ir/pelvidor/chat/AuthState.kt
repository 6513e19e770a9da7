package ir.pelvidor.chat

import ir.pelvidor.wire.PublicUser

/** Everything the authentication screen and the gate need to know. */
data class AuthState(
    val phase: AuthPhase = AuthPhase.CHECKING,
    val user: PublicUser? = null,
    val busy: Boolean = false,
    /** A sentence for the most recent failure, or null. */
    val message: String? = null,
    /** A deliberate success result, or null. */
    val notice: AuthNotice? = null,
    /** True when the failure was the network rather than a wrong credential. */
    val offline: Boolean = false,
    /** True when the most recent Google sign-in or account creation failed. */
    val googleFailed: Boolean = false,
    /** Typed failure for the most recent action, or null. */
    val failure: AuthFailure? = null,
)
