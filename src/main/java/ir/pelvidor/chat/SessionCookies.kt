package ir.pelvidor.chat

/** This build's cookie jar. */
internal interface SessionCookies { fun header(): String; fun accept(setCookie: List<String>); fun clear() }
