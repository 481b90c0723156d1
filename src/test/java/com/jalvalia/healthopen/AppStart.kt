/*
 * Boots a fresh app process, makes Health Connect available and prints the launched main
 * activity's screen, buttons in brackets.
 */
package com.jalvalia.healthopen

import healthconnect.ShadowHealthConnectManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (README): runs the app in Robolectric as Android starts it and prints its main screen. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Host.boot()
        // Must follow boot, which marks Health Connect unavailable again.
        ShadowHealthConnectManager.install()
        Host.screen(Host.launch()).forEach(::println)
    }
}
