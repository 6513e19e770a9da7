package ir.pelvidor.android

import ir.pelvidor.StandIn
import ir.pelvidor.chat.ApiClient
import ir.pelvidor.chat.AuthApi
import ir.pelvidor.chat.MemorySessionCookies
import kotlinx.coroutines.runBlocking
import kotlin.random.Random

/** Points the app at the stand-in server (its API and its shopping sites), the way a run on this machine does. */
object StandInApp {
    fun use() {
        System.setProperty("pelvidor.server", StandIn.url)
        System.setProperty("pelvidor.sites", StandIn.url + "/sites")
    }

    fun newEmail(): String = "user${Random.nextLong(1_000_000_000)}@test.ir"

    /** A new account on the stand-in, made over its API. */
    fun account(email: String = newEmail(), password: String = "password1"): String {
        runBlocking { AuthApi(ApiClient(StandIn.url, MemorySessionCookies(), "test")).signUp("Sara", email, password, null) }
        return email
    }
}
