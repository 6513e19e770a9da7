package ir.pelvidor.wire

import kotlinx.serialization.Serializable

// --- User / profile --------------------------------------------------------

/** Profile update body; all fields optional. */
@Serializable
public data class UpdateProfileRequest(
    val name: String? = null,
    val phoneNumber: String? = null,
    val image: String? = null,
)
