package ir.pelvidor.chat

/** The backend refused a watch ([WatchRefusal]). */
class WatchRefusedException(val refusal: WatchRefusal) : Exception(refusal.name)
