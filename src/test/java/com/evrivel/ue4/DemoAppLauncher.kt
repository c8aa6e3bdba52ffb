/*
 * Builds GameActivityDemo through Robolectric's full create, start and resume lifecycle, then
 * prints the label of each menu button on its own line.
 */
package com.evrivel.ue4

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.PrintStream

/** Starts the demo app under Robolectric and prints its screen: mvn -B test -Dtest=DemoAppLauncher */
@RunWith(RobolectricTestRunner::class)
class DemoAppLauncher {
    @Test
    fun start() {
        val demo = Robolectric.buildActivity(GameActivityDemo::class.java).setup().get()
        // Auto-flushing and UTF-8, so the labels print as text whatever the default charset is.
        val out = PrintStream(System.out, true, "UTF-8")
        out.println("GameActivityDemo shows ${menuButtons(demo).size} buttons:")
        menuButtons(demo).forEach { out.println("  [ ${it.text} ]") }
    }
}
