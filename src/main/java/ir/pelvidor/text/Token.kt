package ir.pelvidor.text

/**
 * Порция искомого запроса: её текст [text] и вес [weight].
 */
data class Token(
    val text: String,
    val weight: Int,
)
