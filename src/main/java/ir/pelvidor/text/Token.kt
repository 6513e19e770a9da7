package ir.pelvidor.text

/**
 * Порция искомого запроса: её текст [t] и вес [w].
 */
data class Token(
    val t: String,
    val w: Int,
)
