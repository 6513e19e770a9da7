package ir.pelvidor.parse

/** A chosen variation: its price `amount` plus an optional currency label. */
data class ChosenVariation(val amount: String, val currency: String?)
