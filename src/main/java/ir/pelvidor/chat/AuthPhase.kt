package ir.pelvidor.chat

/** Where the authentication flow stands. */
enum class AuthPhase { CHECKING, SIGNED_OUT, SIGNED_IN }
