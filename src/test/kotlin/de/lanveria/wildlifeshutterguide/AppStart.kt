package de.lanveria.wildlifeshutterguide

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.UpdateServer

/**
 * The start, not a test: launches MainActivity in Robolectric as Android launches it from the
 * manifest, with the update server stand-in serving the version `-Dupdate.version`, and prints
 * what the app shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        UpdateServer.serve(System.getProperty("update.version", "1.2"))
        // Android starts the activity that the manifest names for the launcher.
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java),
            launch
        ).setup().get()
        val webView = shadowOf(activity.webView)
        println("Page: ${webView.lastLoadedUrl}")
        println("Bridges: ${webView.bridges.keys.sorted().joinToString()}")

        // The update check runs on its own thread and posts its dialog to the main thread.
        idleMainLooperUntil(12_000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println(if (dialog == null) "No dialog" else "Dialog: ${shadowOf(dialog).title}: ${shadowOf(dialog).message}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(if (JUnitCore.runClasses(AppStart::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
