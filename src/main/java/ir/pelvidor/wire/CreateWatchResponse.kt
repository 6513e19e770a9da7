package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/** Response carrying the created watch. */
@Serializable
public data class CreateWatchResponse(val watch: PriceWatch)
