/*
 * Checks MainActivity under Robolectric from outside: the page it loads, the bridges it registers
 * and how the page calls them, its answers to WebView geolocation prompts, how
 * shouldOverrideUrlLoading routes links, and the update dialog that follows a version check
 * against UpdateServer. The fields give each test a freshly set-up activity, and Robolectric's
 * shadows record loaded URLs, evaluated scripts, started activities and shown dialogs for the
 * assertions. UpdateServer is one object shared by all tests, so stopServing resets it after each
 * one. The update tests build a second activity and then run the main looper until that activity's
 * dialog shows, because the check answers from another thread.
 */
package de.lanveria.wildlifeshutterguide

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, already taken
     * through setup(); its own update check runs too.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = shadowOf(activity.webView)

    @After
    fun stopServing() {
        // Null makes the server answer 404, and clearing the gate stops later answers from
        // waiting, so one test's version or gate cannot reach the next test.
        UpdateServer.version = null
        UpdateServer.answerGate = null
    }

    @Test
    fun startLoadsThePageAndRegistersTheFourBridges() {
        // This is the page's asset path as a file URL; test
        // pageCallsEveryBridgeMethodAndDefinesBothCallbacks reads the same asset through it.
        assertEquals(
            "file:///android_asset/Untamed_Nature_Wildlife_Shutter_Guide_V1.0.html",
            webView.lastLoadedUrl
        )
        assertEquals(
            setOf("AndroidPhotoAnalysis", "AndroidWeather", "AndroidManual", "AndroidAppVersion"),
            webView.bridges.keys
        )
    }

    @Test
    fun pageCallsEveryBridgeMethodAndDefinesBothCallbacks() {
        val name = Uri.parse(webView.lastLoadedUrl).lastPathSegment!!
        val page = activity.assets.open(name).bufferedReader().use { it.readText() }
        // Each method that a bridge's own class declares with @JavascriptInterface must appear in
        // the page's text as "Bridge.method(", so an unused or renamed bridge method fails here
        // and names itself in the message.
        for ((bridge, target) in webView.bridges) {
            target.javaClass.declaredMethods
                .filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
                .forEach { assertTrue("$bridge.${it.name}", page.contains("$bridge.${it.name}(")) }
        }
        assertTrue(page.contains("window.lanveRiaPhotoAnalysisResult = "))
        assertTrue(page.contains("window.recheckWeatherPermission = "))
    }

    @Test
    fun versionBridgeAnswersTheInstalledVersionName() {
        // The version name expected of the installed build; theInstalledVersionServedShowsNoDialog
        // serves this same version.
        assertEquals("1.1", webView.callBridge("AndroidAppVersion", "getVersionName"))
    }

    /** Answers the activity's permission request as Android does, through its activity result. */
    private fun answerPermissionRequest(vararg results: Int) {
        val shadow = shadowOf(activity)
        // Feeds back the permission names that were last requested, with the results in the same
        // order, so results[i] answers names[i].
        shadow.receiveResult(
            shadow.nextStartedActivityForResult.intent,
            Activity.RESULT_OK,
            Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadow.lastRequestedPermission.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        )
    }

    @Test
    fun locationPermissionBridgePromptAndRecheck() {
        // No location permission is granted at the start of a test.
        assertEquals(false, webView.callBridge("AndroidWeather", "hasLocationPermission"))

        val answers = mutableListOf<Pair<String, Boolean>>()
        // Every answer must have retain false; each origin and allow pair is recorded so the
        // sequence of answers can be checked at the end.
        val callback = GeolocationPermissions.Callback { origin, allow, retain ->
            assertFalse(retain)
            answers.add(origin to allow)
        }
        val request = shadowOf(activity)
        webView.webChromeClient.onGeolocationPermissionsShowPrompt("file://", callback)
        // The prompt asks for fine and then coarse location, in that order, which is the order the
        // results at 148 and 150 follow.
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.lastRequestedPermission.requestedPermissions.toList()
        )
        answerPermissionRequest(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        webView.webChromeClient.onGeolocationPermissionsShowPrompt("file://", callback)
        // Fine is denied and coarse granted, and the answer is still true, so coarse alone is
        // enough for the prompt.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf("file://" to false, "file://" to true), answers)

        // Either permission is enough, and then the prompt is answered at once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(true, webView.callBridge("AndroidWeather", "hasLocationPermission"))
        // No answerPermissionRequest follows here; the callback is still called, with the new
        // origin.
        webView.webChromeClient.onGeolocationPermissionsShowPrompt("https://a.example", callback)
        assertEquals("https://a.example" to true, answers.last())

        controller.pause()
        // The empty script overwrites lastEvaluatedJavascript, so the check after resume sees only
        // a script that resume itself evaluated.
        activity.webView.evaluateJavascript("", null)
        controller.resume()
        assertEquals("window.recheckWeatherPermission?.()", webView.lastEvaluatedJavascript)
    }

    @Suppress("DEPRECATION")
    private fun open(url: String) = webView.webViewClient.shouldOverrideUrlLoading(activity.webView, url)

    @Test
    fun linksOpenTheInstalledAppItsInstallationPageOrADialog() {
        val challenge = ComponentName("de.lanveria.untamednaturechallengeapp", "Main")
        val packages = shadowOf(activity.packageManager)
        // Registering a launcher activity for the challenge package makes it look installed, so
        // the package manager can build its launch intent.
        packages.addActivityIfNotPresent(challenge)
        packages.addIntentFilterForActivity(
            challenge,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        val started = shadowOf(activity)

        assertTrue(open("lanveria://open-challenge-app"))
        assertEquals(challenge, started.nextStartedActivity.component)

        // The companion package is not registered, so the link opens its installation page
        // instead.
        assertTrue(open("lanveria://open-photo-companion-app"))
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://www.photo-app.example/photo-companion-app.php", it.dataString)
        }

        // From here, starting an activity fails when nothing resolves the intent, so the same link
        // now ends in the error dialog.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(open("lanveria://open-photo-companion-app"))
        assertEquals(
            "Die Installationsseite konnte nicht geöffnet werden.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message
        )
    }

    @Test
    fun mailAndListedPagesGoToOtherAppsAndTheRestStaysInTheWebView() {
        val started = shadowOf(activity)
        assertTrue(open("mailto:guide@photo-app.example"))
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto:guide@photo-app.example", it.dataString)
        }

        // The site's root and the manual PDF are sent to other apps with ACTION_VIEW; other pages
        // on the same site are not.
        assertTrue(open("https://www.photo-app.example/"))
        assertEquals(Intent.ACTION_VIEW, started.nextStartedActivity.action)
        assertTrue(open("https://files.example/manuals/manual_en.pdf"))
        assertEquals("https://files.example/manuals/manual_en.pdf", started.nextStartedActivity.dataString)

        assertFalse(open("https://www.photo-app.example/other.php"))
        assertFalse(open("file:///android_asset/Untamed_Nature_Wildlife_Shutter_Guide_V1.0.html"))
        // nextStartedActivity takes entries from a queue, and the earlier checks emptied it, so
        // null shows that neither of the last two URLs started anything.
        assertNull(started.nextStartedActivity)
    }

    private fun startAndAwaitDialog(
        servedVersion: String,
        timeoutMillis: Long,
        closeAtOnce: Boolean = false
    ): AlertDialog? {
        UpdateServer.serve(servedVersion)
        // With count 0 the server answers at once; with 1 its answer waits at 228 until the new
        // activity has been finished and destroyed.
        val answerGate = CountDownLatch(if (closeAtOnce) 1 else 0)
        UpdateServer.answerGate = answerGate
        val started = Robolectric.buildActivity(MainActivity::class.java).setup()
        if (closeAtOnce) {
            started.get().finish()
            started.pause().stop().destroy()
        }
        // Opens the gate. If the server sends no answer within its 10 s wait, it answers anyway.
        answerGate.countDown()
        // Returns null when no dialog from this activity shows before the timeout, so the tests
        // that expect no dialog wait for the full time.
        idleMainLooperUntil(timeoutMillis) { dialogOf(started.get()) != null }
        return dialogOf(started.get())
    }

    /** The dialog that [owner] showed; the check of the activity that every test builds may show one too. */
    private fun dialogOf(owner: Activity): AlertDialog? =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .firstOrNull { dialog -> generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.contains(owner) }

    @Test
    fun aNewerServedVersionShowsTheUpdateDialogThatOpensTheWebsite() {
        // 1.2.0 is newer than the installed 1.1, so a dialog is expected.
        val dialog = startAndAwaitDialog("1.2.0", 10_000)!!
        assertEquals("Neue Version verfügbar", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("Version 1.2.0 verfügbar"))

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog belongs to the activity built in startAndAwaitDialog, not to activity, so the
        // start is read from the application.
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.photo-app.example/shutter_release.php", started.dataString)
    }

    @Test
    fun theInstalledVersionServedShowsNoDialog() {
        // 1.1.0 counts as the installed 1.1. Success here means waiting out the timeout, so it is
        // kept short.
        assertNull(startAndAwaitDialog("1.1.0", 3_000))
    }

    @Test
    fun anActivityClosedBeforeTheCheckEndsShowsNoDialog() {
        // The gate holds the answer until the activity is destroyed, so even 10 s of waiting must
        // end with no dialog.
        assertNull(startAndAwaitDialog("1.2.0", 10_000, closeAtOnce = true))
    }
}
