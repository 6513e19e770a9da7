package ir.pelvidor.wire

import kotlinx.serialization.Serializable

// --- Sessions --------------------------------------------------------------

/** Session update body: carries only the title. */
@Serializable
public data class UpdateSessionRequest(val title: String)
