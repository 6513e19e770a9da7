package ir.pelvidor.chat

/** First-run funnel events; [wire] is the event's wire name. */
enum class AppFunnelEvent(val wire: String) {
  /**
   * The wire strings, not the constant names, identify events; changing a string renames the
   * event.
   */
  FIRST_OPEN("first_open"),
  AUTH_SHOWN("auth_shown"),
  SIGNED_IN("signed_in"),
  FIRST_QUESTION("first_question"),
  FIRST_ANSWER("first_answer"),
  SETUP_DONE("setup_done"),
  RATE_TAPPED("rate_tapped"),
}
