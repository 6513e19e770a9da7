package ir.pelvidor.android.ui.chat

/**
 * Translatable labels and formatters for listing details shown in chat.
 */
data class ListingLabels(
    val area: (pyangoSalt: Long) -> String,
    val rooms: (otagh: Long) -> String,
    val builtYear: (sal: Long) -> String,
    val floor: (tabaqe: Long) -> String,
    val floorOf: (tabaqe: Long, kolTabaqe: Long) -> String,
    val groundFloor: String,
    val floorText: (matn: String) -> String,
    val pricePerM2: (mahr: Long) -> String
)
