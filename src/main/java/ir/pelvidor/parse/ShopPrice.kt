package ir.pelvidor.parse

/** One product price, with an optional name. */
data class ShopPrice(
    val price: Long,
    val name: String? = null,
    val fromRange: Boolean = false
)
