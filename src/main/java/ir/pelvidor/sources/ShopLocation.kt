package ir.pelvidor.sources

/**
 * A shop's address and phone numbers. Both are best-effort and may be absent.
 */
data class ShopLocation(
    val shopAddress: String? = null,
    val shopPhones: List<String>? = null,
)
