package ir.pelvidor.chat

/** A deliberate outcome from the paywall, shown where it happened. */
enum class BillingNotice { PURCHASED, RESTORED, NOTHING_TO_RESTORE }
