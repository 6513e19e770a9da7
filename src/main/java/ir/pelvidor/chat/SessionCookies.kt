package ir.pelvidor.chat

/** This build's cookie jar. */
interface SessionCookies { fun header(): String?; fun accept(setCookie: List<String>); fun clear() }
