package ir.pelvidor.android.ui.chat

/**
 * Translatable labels and formatters for listing details shown in chat.
 */
data class ListingLabels(
    val area: (areaM2: Long) -> String,
    val rooms: (rooms: Long) -> String,
    val builtYear: (year: Long) -> String,
    val floor: (floor: Long) -> String,
    val floorOf: (floor: Long, floorCount: Long) -> String,
    val groundFloor: String,
    val floorText: (text: String) -> String,
    val pricePerM2: (pricePerM2: Long) -> String
)
