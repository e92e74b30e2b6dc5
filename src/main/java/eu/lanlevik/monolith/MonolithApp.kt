/*
 * Installs TrustedRoots before Core.init, so Core starts with them already in place.
 */
package eu.lanlevik.monolith

import android.app.Application

class MonolithApp : Application() {
    override fun onCreate() {
        super.onCreate()
        TrustedRoots.install(this)
        Core.init(this)
    }
}
