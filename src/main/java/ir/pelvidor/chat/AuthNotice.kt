package ir.pelvidor.chat

/** A deliberate success result of an authentication action. */
enum class AuthNotice { RESET_EMAIL_SENT, PROFILE_SAVED }
