package ir.pelvidor.android

import android.app.Application
import ir.pelvidor.android.data.AppContainer

/** The application: holds the one [AppContainer] every screen and the onboarding share. */
class PelvidorApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
