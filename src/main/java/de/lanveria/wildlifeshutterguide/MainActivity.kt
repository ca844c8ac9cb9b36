/*
 * Hosts a bundled HTML guide in a full-screen WebView and exposes native helpers to its
 * JavaScript: photo picking and analysis, location permission checks, rendered PDF manuals and the
 * app version. Photo requests run from the page through choosePhoto, the system document picker
 * and onActivityResult, or directly through analyzePhoto for the last successfully analysed photo.
 * Both paths decode a downscaled, EXIF-rotated bitmap off the main thread and return JSON to
 * window.lanveRiaPhotoAnalysisResult, keyed by the page's request id. The pending request id and
 * payload, like the pending geolocation origin and callback, are activity fields that hold one
 * request between a system prompt and its result. Navigation is filtered so that custom lanveria
 * links, mailto links and a fixed set of pages leave the WebView, and at start-up a background
 * check offers an update dialog when a remote version marker is higher than the installed version.
 */
package de.lanveria.wildlifeshutterguide

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log
import android.view.WindowInsets
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single activity whose only content view is the WebView inside a padded FrameLayout; the bridge
 * objects registered in onCreate reach back into its fields and methods.
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    /**
     * Set only while a location permission request started from the WebView's geolocation prompt
     * is open; onRequestPermissionsResult answers this origin and clears both fields.
     */
    private var pendingGeolocationOrigin: String? = null
    private var pendingGeolocationCallback: GeolocationPermissions.Callback? = null


    /**
     * Uri of the last photo whose analysis after picking succeeded; analyzePhoto reuses it so the
     * page can analyse again with a new payload without reopening the picker.
     */
    private var selectedPhotoUri: Uri? = null
    /**
     * Request id and payload remembered across the document picker round trip; a second
     * choosePhoto before the result arrives overwrites them, so only the latest request is
     * answered.
     */
    private var pendingPhotoAnalysisRequestId: String? = null
    private var pendingPhotoAnalysisPayload: String? = null

    /**
     * Methods exposed to page JavaScript as AndroidPhotoAnalysis. JavaScript interface calls
     * arrive on a WebView background thread, not the main thread, which is why each method hands
     * its work to a new thread or to the main looper.
     */
    private inner class PhotoAnalysisBridge {
        @JavascriptInterface
        fun analyzePhoto(requestId: String, payloadJson: String) {
            // Read once before the worker starts, so the thread analyses the photo that was
            // selected at call time even if a later pick changes the field.
            val uri = selectedPhotoUri

            // Runs on its own thread because decoding and per-pixel analysis are slow; every
            // outcome, success or failure, is reported under the same requestId so the page can
            // match it.
            Thread {
                try {
                    // NO_PHOTO_SELECTED is the same error text onActivityResult sends when the
                    // picker returns nothing, so the page can handle both cases alike.
                    if (uri == null) {
                        throw IllegalStateException("NO_PHOTO_SELECTED")
                    }

                    val result = analyzeSelectedPhoto(uri, payloadJson)

                    sendPhotoAnalysisResult(
                        requestId,
                        result.toString()
                    )
                } catch (e: Exception) {
                    // Errors become a JSON object with a single error field, using the exception
                    // class name when the message is null.
                    val errorResult = JSONObject()
                        .put("error", e.message ?: e.javaClass.simpleName)
                        .toString()

                    sendPhotoAnalysisResult(
                        requestId,
                        errorResult
                    )
                }
            }.start()
        }

        @JavascriptInterface
        fun choosePhoto(requestId: String, payloadJson: String) {
            // Posted to the main looper because startActivityForResult and the pending fields are
            // used from the UI thread, while this method runs on the bridge thread.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                try {
                    // Stored before the picker is launched; onActivityResult reads and clears them
                    // when the picker returns.
                    pendingPhotoAnalysisRequestId = requestId
                    pendingPhotoAnalysisPayload = payloadJson

                    // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to images that
                    // can be opened as a stream, which openInputStream relies on later.
                    val intent = Intent(
                        Intent.ACTION_OPEN_DOCUMENT
                    ).apply {
                        addCategory(
                            Intent.CATEGORY_OPENABLE
                        )
                        type = "image/*"
                    }

                    startActivityForResult(
                        intent,
                        PHOTO_ANALYSIS_REQUEST_CODE
                    )
                } catch (e: Exception) {
                    // Cleared on failure so a later, unrelated picker result is not answered with
                    // this request's id.
                    pendingPhotoAnalysisRequestId = null
                    pendingPhotoAnalysisPayload = null

                    val errorResult = JSONObject()
                        .put("error", e.message ?: e.javaClass.simpleName)
                        .toString()

                    sendPhotoAnalysisResult(
                        requestId,
                        errorResult
                    )
                }
            }
        }

    }




    /**
     * Returns the installed package's version name, falling back to "1.1" when the lookup throws
     * or the version name is null; both the page and isVersionNewer compare against this value.
     */
    private fun installedVersionName(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (_: Throwable) {
            null
        } ?: "1.1"
    }

    /**
     * Launches the given package when a launch intent exists, otherwise opens installationPage in
     * a viewer; only when both attempts fail is a message dialog shown. A launch intent that fails
     * to start also falls through to the installation page.
     */
    private fun openAppOrInstallationPage(
        packageName: String,
        installationPage: String
    ) {
        // A null launch intent means no launchable activity was found for the package, which sends
        // the flow to the installation page.
        val launchIntent = try {
            packageManager.getLaunchIntentForPackage(packageName)
        } catch (_: Throwable) {
            null
        }

        if (launchIntent != null) {
            val opened = try {
                startActivity(launchIntent)
                true
            } catch (_: Throwable) {
                false
            }

            if (opened) return
        }

        val openedInstallPage = try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(installationPage)
                )
            )
            true
        } catch (_: Throwable) {
            false
        }

        if (!openedInstallPage) {
            AlertDialog.Builder(this)
                .setMessage("Die Installationsseite konnte nicht geöffnet werden.")
                .setPositiveButton("Schließen", null)
                .show()
        }
    }

    /**
     * Reached from handleUrl for links with scheme lanveria and host open-challenge-app.
     */
    private fun openChallengeAppOrShowDownload() {
        openAppOrInstallationPage(
            packageName =
                "de.lanveria.untamednaturechallengeapp",
            installationPage =
                "https://www.photo-app.example/challenge-app.php"
        )
    }

    /**
     * Reached from handleUrl for links with scheme lanveria and host open-photo-companion-app.
     */
    private fun openPhotoCompanionOrShowDownload() {
        openAppOrInstallationPage(
            packageName =
                "de.lanveria.photocompanion",
            installationPage =
                "https://www.photo-app.example/photo-companion-app.php"
        )
    }


    /**
     * Builds the WebView, registers four JavaScript bridges, installs the geolocation and
     * navigation handlers, wraps the WebView in an inset-padded container, loads the bundled HTML
     * page and starts the update check. Bridges and clients are set before loadUrl so the page
     * finds them on its first load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Asks the window to lay content out inside the system bars on API 30 and higher, where
        // this call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true)
        }

        window.statusBarColor = Color.rgb(31, 23, 18)
        window.navigationBarColor = Color.rgb(15, 13, 12)

        webView = WebView(this)
        webView.settings.apply {
            // JavaScript and DOM storage are needed by the bundled page and its bridges; file and
            // content access let it read asset files and content URIs.
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
        }

        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // Each bridge becomes a global JavaScript object under the given name:
        // AndroidPhotoAnalysis, AndroidWeather, AndroidManual and AndroidAppVersion.
        webView.addJavascriptInterface(
            PhotoAnalysisBridge(),
            "AndroidPhotoAnalysis"
        )


        webView.addJavascriptInterface(
            WeatherPermissionBridge(),
            "AndroidWeather"
        )

        webView.addJavascriptInterface(
            ManualBridge(),
            "AndroidManual"
        )

        webView.addJavascriptInterface(
            AppVersionBridge(),
            "AndroidAppVersion"
        )

        webView.webChromeClient = object : WebChromeClient() {
            // Called when page JavaScript asks for the device position. If the app already holds
            // fine or coarse location, the origin is allowed at once; otherwise the callback is
            // parked and the system permission dialog is shown.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                if (origin == null || callback == null) return

                val hasPermission = checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED

                if (hasPermission) {
                    // The third argument false means the WebView does not retain the grant, so it
                    // asks again on the next request.
                    callback.invoke(origin, true, false)
                    return
                }

                // Only one prompt is held; a second prompt arriving before the result replaces the
                // stored pair.
                pendingGeolocationOrigin = origin
                pendingGeolocationCallback = callback

                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    LOCATION_PERMISSION_REQUEST_CODE
                )
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Decides whether a navigation leaves the WebView. Returning true means the app
            // handled it and the WebView stays on its page; false lets the WebView load the URL
            // itself, which happens for everything not matched below, including the bundled asset
            // pages.
            private fun handleUrl(url: Uri): Boolean {
                if (
                    url.scheme == "lanveria" &&
                    url.host == "open-challenge-app"
                ) {
                    openChallengeAppOrShowDownload()
                    return true
                }

                if (
                    url.scheme == "lanveria" &&
                    url.host == "open-photo-companion-app"
                ) {
                    openPhotoCompanionOrShowDownload()
                    return true
                }
                // mailto links go to a mail app through ACTION_SENDTO; the link counts as handled
                // even when no app accepts it, so the WebView never tries to load a mailto URL.
                if (url.scheme == "mailto") {
                    val intent = Intent(Intent.ACTION_SENDTO).apply {
                        data = url
                    }

                    return try {
                        startActivity(intent)
                        true
                    } catch (_: Exception) {
                        true
                    }
                }

                // Exact string comparisons against a fixed list of addresses; any other http or
                // https URL, even another page of the same host, keeps loading inside the WebView.
                val isLanveRiaWebsite =
                    url.toString() == "https://www.photo-app.example" ||
                        url.toString() == "https://www.photo-app.example/"

                val isYouTubeChannelPage =
                    url.toString() == "https://www.youtube.com/@example-photographer"

                val isPayPalPage =
                    url.toString() == "https://paypal.me/examplephotographer"

                val isChallengeAppPage =
                    url.toString() ==
                        "https://www.photo-app.example/challenge-app.php"

                val isGermanManualPdf =
                    url.toString() ==
                        "https://files.example/manuals/manual_de.pdf"

                val isEnglishManualPdf =
                    url.toString() ==
                        "https://files.example/manuals/manual_en.pdf"

                val isExternalPage =
                    isLanveRiaWebsite ||
                        isYouTubeChannelPage ||
                        isPayPalPage ||
                        isChallengeAppPage ||
                        isGermanManualPdf ||
                        isEnglishManualPdf

                // Matched pages open in an external viewer via ACTION_VIEW, and the result is true
                // whether or not starting the activity succeeded.
                if (!isExternalPage) return false

                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                    true
                } catch (_: Exception) {
                    true
                }
            }

            // Both overloads delegate to handleUrl: the request-based one serves newer WebView
            // versions and the String one older ones; a missing URL is left to the WebView.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url ?: return false
                return handleUrl(url)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                if (url == null) return false

                return handleUrl(Uri.parse(url))
            }
        }

        val container = FrameLayout(this)
        container.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        // Pads the container by the top and bottom system bar insets so the page is not covered by
        // the status or navigation bar; left and right insets are not applied. API 30 and higher
        // read typed insets, older versions the deprecated system window insets.
        container.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val systemBars = insets.getInsets(
                    WindowInsets.Type.systemBars()
                )
                view.setPadding(
                    0,
                    systemBars.top,
                    0,
                    systemBars.bottom
                )
            } else {
                @Suppress("DEPRECATION")
                view.setPadding(
                    0,
                    insets.systemWindowInsetTop,
                    0,
                    insets.systemWindowInsetBottom
                )
            }

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        setContentView(container)
        // Loaded after setContentView and bridge registration; checkForUpdate runs in the
        // background and does not wait for the page.
        webView.loadUrl("file:///android_asset/Untamed_Nature_Wildlife_Shutter_Guide_V1.0.html")
        checkForUpdate()
    }

    /**
     * Completes the geolocation prompt parked in onGeolocationPermissionsShowPrompt. Any granted
     * entry counts, so approving only coarse location still allows the origin.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) return

        val granted = grantResults.any {
            it == PackageManager.PERMISSION_GRANTED
        }

        // If no origin is pending, nothing is invoked; the fields are cleared in either case so an
        // answered callback is not reused.
        pendingGeolocationOrigin?.let { origin ->
            pendingGeolocationCallback?.invoke(
                origin,
                granted,
                false
            )
        }

        pendingGeolocationOrigin = null
        pendingGeolocationCallback = null
    }

    /**
     * Exposed as AndroidWeather so the page can query permission state without triggering a
     * prompt; onResume asks the page to repeat this check.
     */
    private inner class WeatherPermissionBridge {
        @JavascriptInterface
        fun hasLocationPermission(): Boolean {
            // True when either fine or coarse location is granted, the same test
            // onGeolocationPermissionsShowPrompt uses.
            return checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Exposed as AndroidManual. Any language other than exactly "en", including null, opens the
     * German manual asset.
     */
    private inner class ManualBridge {
        @JavascriptInterface
        fun openManual(language: String?) {
            // Switches to the UI thread because openManualPdf builds views and shows a dialog.
            runOnUiThread {
                openManualPdf(
                    if (language == "en") {
                        "Untamed_Nature_Wildlife_Shutter_Guide_V1_0_User_Manual_Draft_EN.pdf"
                    } else {
                        "Untamed_Nature_Wildlife_Shutter_Guide_V1_0_Bedienungsanleitung_Entwurf.pdf"
                    }
                )
            }
        }
    }

    /**
     * Exposed as AndroidAppVersion so the page can show the installed version name.
     */
    private inner class AppVersionBridge {
        @JavascriptInterface
        fun getVersionName(): String {
            return installedVersionName()
        }
    }

    /**
     * Copies the named PDF asset into the cache directory, renders every page to a bitmap as wide
     * as the screen and shows them stacked in a scrollable dialog. PdfRenderer needs a seekable
     * file descriptor, which the copied file provides. The renderer, descriptor and bitmaps stay
     * open while the dialog is visible and are released in its dismiss listener; any exception is
     * only logged.
     */
    private fun openManualPdf(assetName: String) {
        try {
            val manualDirectory = File(cacheDir, "manuals")
            manualDirectory.mkdirs()

            val manualFile = File(manualDirectory, assetName)

            // The asset is copied on every call, overwriting an earlier copy of the same name.
            assets.open(assetName).use { input ->
                manualFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }

            val descriptor = ParcelFileDescriptor.open(
                manualFile,
                ParcelFileDescriptor.MODE_READ_ONLY
            )

            val renderer = PdfRenderer(descriptor)
            val contentLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(
                    Color.rgb(15, 13, 12)
                )
            }

            val renderedPages = mutableListOf<Bitmap>()
            val screenWidth = resources.displayMetrics.widthPixels

            repeat(renderer.pageCount) { index ->
                val page = renderer.openPage(index)

                // Each page is scaled to the screen width and keeps its aspect ratio. Example: a
                // 595 x 842 point page on a 1080-pixel-wide screen gives a scale of about 1.815
                // and a 1080 x 1528 bitmap; max(1, ...) keeps the height at least one pixel.
                val scale = screenWidth.toFloat() / page.width.toFloat()
                val targetHeight = max(
                    1,
                    (page.height * scale).toInt()
                )

                val bitmap = Bitmap.createBitmap(
                    screenWidth,
                    targetHeight,
                    Bitmap.Config.ARGB_8888
                )

                // Filled white first because render draws only the page content and does not paint
                // a page background.
                bitmap.eraseColor(Color.WHITE)
                page.render(
                    bitmap,
                    null,
                    null,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                )
                // Each page is closed before the next openPage, since PdfRenderer allows only one
                // open page at a time.
                page.close()

                // Kept in a list so the dismiss listener can recycle every page bitmap.
                renderedPages.add(bitmap)

                val imageView = ImageView(this).apply {
                    setImageBitmap(bitmap)
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }

                contentLayout.addView(
                    imageView,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                )
            }

            val scrollView = ScrollView(this).apply {
                setBackgroundColor(
                    Color.rgb(15, 13, 12)
                )
                addView(
                    contentLayout,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                )
            }

            // The label follows the asset: the English asset name contains User_Manual and gets an
            // English label, the German manual a German one.
            val closeButtonLabel = if (
                assetName.contains("User_Manual")
            ) {
                "Back"
            } else {
                "Zurück"
            }

            val manualDialog = AlertDialog.Builder(this)
                .setView(scrollView)
                .setNegativeButton(
                    closeButtonLabel,
                    null
                )
                .create()

            // Runs however the dialog closes, by the button or the back key, and recycles the
            // bitmaps before closing the renderer and then its descriptor.
            manualDialog.setOnDismissListener {
                renderedPages.forEach { bitmap ->
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                }

                renderer.close()
                descriptor.close()
            }

            manualDialog.show()

        } catch (e: Exception) {
            Log.e(
                "UntamedManual",
                "Bedienungsanleitung konnte nicht geöffnet werden: ${e.message}",
                e
            )
        }
    }

    /**
     * Each return to the activity, such as after changing permissions in system settings, asks the
     * page to recheck location permission; the optional call does nothing when the page defines no
     * such function, and the isInitialized guard keeps it from throwing if webView is unassigned.
     */
    override fun onResume() {
        super.onResume()

        if (::webView.isInitialized) {
            webView.evaluateJavascript(
                "window.recheckWeatherPermission?.()",
                null
            )
        }
    }

    /**
     * Delivers a result to page JavaScript from any thread. JSONObject.quote turns both values
     * into quoted, escaped JavaScript string literals, so the result JSON arrives as a string that
     * the page parses.
     */
    private fun sendPhotoAnalysisResult(
        requestId: String?,
        resultJson: String?
    ) {
        val escapedResult = JSONObject.quote(resultJson)
        val escapedRequestId = JSONObject.quote(requestId)

        // evaluateJavascript is called on the UI thread, while callers here are worker or bridge
        // threads.
        runOnUiThread {
            webView.evaluateJavascript(
                "window.lanveRiaPhotoAnalysisResult(${escapedRequestId},${escapedResult})",
                null
            )
        }
    }

    /**
     * Handles the document picker result for the request stored by choosePhoto. The pending fields
     * are read and cleared first, so each stored request is answered at most once, and a result
     * with no stored request id is ignored.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(
            requestCode,
            resultCode,
            data
        )

        if (requestCode != PHOTO_ANALYSIS_REQUEST_CODE) return

        val requestId = pendingPhotoAnalysisRequestId
        val payloadJson = pendingPhotoAnalysisPayload ?: "{}"
        val selectedUri = data?.data

        pendingPhotoAnalysisRequestId = null
        pendingPhotoAnalysisPayload = null

        if (requestId == null) return

        // Cancelling the picker or returning no Uri is reported as NO_PHOTO_SELECTED rather than
        // as an exception.
        if (resultCode != RESULT_OK || selectedUri == null) {
            val noPhotoResult = JSONObject()
                .put("error", "NO_PHOTO_SELECTED")
                .toString()

            sendPhotoAnalysisResult(
                requestId,
                noPhotoResult
            )
            return
        }

        // Analysis runs off the main thread because it decodes the image twice and walks every
        // pixel.
        Thread {
            try {
                val result = analyzeSelectedPhoto(
                    selectedUri,
                    payloadJson
                )

                // Remembered only after a successful analysis, so analyzePhoto later reuses a
                // photo known to decode.
                selectedPhotoUri = selectedUri

                sendPhotoAnalysisResult(
                    requestId,
                    result.toString()
                )
            } catch (e: Exception) {
                Log.e(
                    "UntamedPhotoAnalysis",
                    "Fotoanalyse fehlgeschlagen: ${e.message}",
                    e
                )

                val errorResult = JSONObject()
                    .put("error", e.message ?: e.javaClass.simpleName)
                    .toString()

                sendPhotoAnalysisResult(
                    requestId,
                    errorResult
                )
            }
        }.start()
    }

    /**
     * Reads EXIF, decodes the image downsampled to at most 900 pixels per side, applies the EXIF
     * orientation and returns either a JPEG preview or a full analysis. With prepareOnly true in
     * the payload the result holds preview and exif; otherwise it holds category, situation, exif,
     * image sizes, pixel analysis and the guide object echoed from the payload. The Uri is opened
     * three times: for EXIF, for bounds and for pixels.
     */
    private fun analyzeSelectedPhoto(
        uri: Uri,
        payloadJson: String
    ): JSONObject {
        // Malformed payload JSON throws here, before any stream is opened, and becomes the
        // caller's error result.
        val payload = JSONObject(payloadJson)
        val exif = openExifInterface(uri)

        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        // The first pass decodes only the header: with inJustDecodeBounds no bitmap is allocated
        // and outWidth and outHeight receive the full size.
        openInputStream(uri) {
            BitmapFactory.decodeStream(
                it,
                null,
                bounds
            )
        }

        // If the bounds pass failed, outWidth and outHeight are -1 and the sample size stays 1.
        val sampleSize = calculateSampleSize(
            bounds.outWidth,
            bounds.outHeight
        )

        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        val originalBitmap = openInputStream(uri) {
            BitmapFactory.decodeStream(
                it,
                null,
                options
            )
        } ?: throw IllegalStateException(
            "Foto konnte nicht analysiert werden."
        )

        // Maps the EXIF orientation tag to a transform that makes the pixels upright; a missing
        // tag or ORIENTATION_NORMAL leaves the identity matrix. Transpose and transverse combine a
        // rotation with a horizontal mirror.
        val matrix = Matrix()

        when (
            exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        ) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix.setRotate(90f)
            }

            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix.setRotate(180f)
            }

            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix.setRotate(270f)
            }

            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                matrix.setScale(-1f, 1f)
            }

            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setScale(1f, -1f)
            }

            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }

            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(270f)
                matrix.postScale(-1f, 1f)
            }
        }

        // With a non-identity matrix this builds a new, transformed bitmap; with the identity
        // matrix and full bounds it may return the same instance, which is why the original is
        // recycled only when the two differ.
        val bitmap = Bitmap.createBitmap(
            originalBitmap,
            0,
            0,
            originalBitmap.width,
            originalBitmap.height,
            matrix,
            true
        )

        if (bitmap !== originalBitmap) {
            originalBitmap.recycle()
        }

        try {
            if (payload.optBoolean("prepareOnly")) {
                val previewStream = ByteArrayOutputStream()
                // The preview is the upright, downsampled image encoded as JPEG at quality 85 and
                // returned as a base64 data URL string.
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    85,
                    previewStream
                )
                val previewBase64 = Base64.encodeToString(
                    previewStream.toByteArray(),
                    Base64.NO_WRAP
                )

                return JSONObject()
                    .put("preview", "data:image/jpeg;base64,$previewBase64")
                    .put("exif", buildExifJson(exif))
            }

            val analysis = analyzeBitmap(bitmap)
            val exifJson = buildExifJson(exif)
            val guide = payload.optJSONObject("guide") ?: JSONObject()

            // In the image block, width and height are the file's full size from the bounds pass
            // before rotation, while analyzedWidth and analyzedHeight describe the decoded,
            // rotated bitmap; for a 90 or 270 degree photo the two pairs are in swapped order.
            return JSONObject()
                .put("category", payload.optString("category"))
                .put("situation", payload.optString("situation"))
                .put("exif", exifJson)
                .put("image", JSONObject()
                    .put("width", bounds.outWidth)
                    .put("height", bounds.outHeight)
                    .put("analyzedWidth", bitmap.width)
                    .put("analyzedHeight", bitmap.height))
                .put("analysis", analysis)
                .put("guide", guide)
        } finally {
            // Recycled in finally, so the bitmap is freed after the preview return, the analysis
            // return and any exception alike.
            bitmap.recycle()
        }
    }

    /**
     * Opens the Uri through the content resolver, runs block on the stream and closes it
     * afterwards; returns null when the resolver gives no stream or the block returns null.
     */
    private inline fun <T> openInputStream(
        uri: Uri,
        block: (java.io.InputStream) -> T?
    ): T? {
        return contentResolver.openInputStream(uri)?.use(block)
    }

    /**
     * Parses EXIF from a fresh stream; a null stream throws, and the message becomes the error
     * result.
     */
    private fun openExifInterface(uri: Uri): ExifInterface {
        return openInputStream(uri) { inputStream ->
            ExifInterface(inputStream)
        } ?: throw IllegalStateException("Foto konnte nicht geöffnet werden.")
    }

    /**
     * Smallest power of two that brings both dimensions to at most 900 pixels, the step
     * inSampleSize works in. Example: 4000 x 3000 tries 2 (2000 x 1500) and 4 (1000 x 750), then
     * returns 8 (500 x 375). Zero or negative sizes return 1.
     */
    private fun calculateSampleSize(width: Int, height: Int): Int {
        var sampleSize = 1
        while (width / sampleSize > 900 || height / sampleSize > 900) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Collects exposure, aperture, focal length, ISO, camera, lens, capture time and exposure
     * compensation as formatted strings plus raw numbers. NaN is the missing-value default for the
     * doubles and -1 for ISO; missing or unusable values become JSONObject.NULL, so every key is
     * always present.
     */
    private fun buildExifJson(exif: ExifInterface): JSONObject {
        val exposureSeconds = exif.getAttributeDouble(
            ExifInterface.TAG_EXPOSURE_TIME,
            Double.NaN
        )
        val aperture = exif.getAttributeDouble(
            ExifInterface.TAG_F_NUMBER,
            Double.NaN
        )
        val focalLength = exif.getAttributeDouble(
            ExifInterface.TAG_FOCAL_LENGTH,
            Double.NaN
        )
        val exposureBias = exif.getAttributeDouble(
            ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
            Double.NaN
        )
        val iso = exif.getAttributeInt(
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            -1
        )

        // Only positive, finite exposure times and ISO values above 0 are reported; zero or
        // negative readings become null like a missing tag.
        return JSONObject()
            .put("shutter", formatExposureTime(exposureSeconds))
            .put(
                "shutterSeconds",
                if (exposureSeconds.isFinite() && exposureSeconds > 0.0) {
                    exposureSeconds
                } else {
                    JSONObject.NULL
                }
            )
            .put("aperture", nullableAperture(aperture))
            .put("apertureValue", nullableDouble(aperture))
            .put(
                "iso",
                if (iso > 0) {
                    iso
                } else {
                    JSONObject.NULL
                }
            )
            .put("focalLength", nullableFocalLength(focalLength))
            .put("focalLengthMm", nullableDouble(focalLength))
            .put(
                "cameraMake",
                exif.getAttribute(ExifInterface.TAG_MAKE)
                    ?: JSONObject.NULL
            )
            .put(
                "cameraModel",
                exif.getAttribute(ExifInterface.TAG_MODEL)
                    ?: JSONObject.NULL
            )
            .put(
                "lensModel",
                exif.getAttribute("LensModel")
                    ?: JSONObject.NULL
            )
            .put(
                "captureTime",
                exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                    ?: JSONObject.NULL
            )
            .put(
                "exposureCompensation",
                nullableExposureBias(exposureBias)
            )
            .put("exposureCompensationValue", nullableDouble(exposureBias))
    }

    /**
     * Computes luminance statistics on the downsampled bitmap: a 256-bin histogram, mean
     * brightness, contrast as standard deviation, four clipping percentages, a sharpness score and
     * a noise estimate, each rounded to two decimals and paired with a label where one exists.
     */
    private fun analyzeBitmap(bitmap: Bitmap): JSONObject {
        val width = bitmap.width
        val height = bitmap.height
        // With the sample size capping each side at 900 pixels, pixelCount is at most 900 x 900 =
        // 810,000.
        val pixelCount = width * height
        val pixels = IntArray(pixelCount)

        bitmap.getPixels(
            pixels,
            0,
            width,
            0,
            0,
            width,
            height
        )

        val luminance = IntArray(pixelCount)
        val histogram = IntArray(256)
        var luminanceSum = 0.0
        var luminanceSquaredSum = 0.0

        // Luma uses the Rec. 709 weights, truncated to an integer from 0 to 255. Example: pure red
        // 255,0,0 gives 0.2126 x 255 = 54.2, stored as 54 in bin 54.
        pixels.forEachIndexed { index, color ->
            val y = (
                0.2126 * Color.red(color) +
                    0.7152 * Color.green(color) +
                    0.0722 * Color.blue(color)
            ).toInt().coerceIn(0, 255)
            luminance[index] = y
            histogram[y]++
            luminanceSum += y
            luminanceSquaredSum += y * y
        }

        // Variance is computed as the mean of squares minus the squared mean; max(0, ...) guards
        // against a tiny negative from rounding. Example: half the pixels at 0 and half at 200
        // give mean 100, mean square 20000, variance 10000 and stdDev 100, which is labelled high
        // contrast.
        val mean = luminanceSum / pixelCount
        val variance = max(
            0.0,
            luminanceSquaredSum / pixelCount - mean * mean
        )

        val stdDev = sqrt(variance)
        // Shadow and highlight clipping count the five darkest and five brightest bins, black and
        // white clipping only the two outermost bins, each as a percentage of all pixels.
        val shadowClippingPercent = histogram.sliceArray(0..4).sum() *
            100.0 / pixelCount

        val highlightClippingPercent = histogram.sliceArray(251..255).sum() *
            100.0 / pixelCount

        val blackClippingPercent = histogram.sliceArray(0..1).sum() *
            100.0 / pixelCount

        val whiteClippingPercent = histogram.sliceArray(254..255).sum() *
            100.0 / pixelCount

        // Both detail measures read the integer luminance array, using the image width as the row
        // stride.
        val sharpness = laplacianVariance(
            luminance,
            width,
            height
        )

        val noise = estimateNoise(
            luminance,
            width,
            height
        )

        return JSONObject()
            .put("histogram", JSONArray(histogram.toList()))
            .put("brightnessMean", round(mean))
            .put("brightnessLabel", brightnessLabel(mean))
            .put("contrastStdDev", round(stdDev))
            .put("contrastLabel", contrastLabel(stdDev))
            .put("shadowClippingPercent", round(shadowClippingPercent))
            .put(
                "highlightClippingPercent",
                round(highlightClippingPercent)
            )
            .put(
                "blackClippingPercent",
                round(blackClippingPercent)
            )
            .put(
                "whiteClippingPercent",
                round(whiteClippingPercent)
            )
            .put("sharpnessScore", round(sharpness))
            .put("sharpnessLabel", sharpnessLabel(sharpness))
            .put("noiseScore", round(noise))
            .put("noiseLabel", noiseLabel(noise))
    }

    /**
     * Variance of the 4-neighbour Laplacian over interior pixels; edges and fine detail raise it,
     * so a blurred photo scores low. Example: a flat area gives Laplacian 0 everywhere; a single
     * pixel of 100 in a field of 0 gives 400 at its centre and -100 at each of its four
     * neighbours. Images fewer than three pixels wide or high have no interior and score 0.
     */
    private fun laplacianVariance(
        luminance: IntArray,
        width: Int,
        height: Int
    ): Double {
        var sum = 0.0
        var squaredSum = 0.0
        var count = 0
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val center = y * width + x
                val laplacian = 4 * luminance[center] -
                    luminance[center - 1] -
                    luminance[center + 1] -
                    luminance[center - width] -
                    luminance[center + width]
                sum += laplacian
                squaredSum += laplacian * laplacian
                count++
            }
        }
        if (count == 0) return 0.0
        val mean = sum / count
        return squaredSum / count - mean * mean
    }

    /**
     * Noise estimate from every second interior pixel in both directions: each sample takes the
     * largest absolute step to one of its four neighbours, keeps it only when it is at most 10,
     * which leaves out edges and texture, and the kept steps are averaged. Example: steps 3, 7 and
     * 25 give (3 + 7) / 2 = 5.0, labelled medium.
     */
    private fun estimateNoise(
        luminance: IntArray,
        width: Int,
        height: Int
    ): Double {
        var sum = 0.0
        var count = 0
        for (y in 1 until height - 1 step 2) {
            for (x in 1 until width - 1 step 2) {
                val center = y * width + x
                val differenceHorizontal = max(
                    abs(luminance[center] - luminance[center - 1]),
                    abs(luminance[center] - luminance[center + 1])
                )
                val differenceVertical = max(
                    abs(luminance[center] - luminance[center - width]),
                    abs(luminance[center] - luminance[center + width])
                )
                val difference =
                    max(differenceHorizontal, differenceVertical)
                if (difference <= 10) {
                    sum += difference
                    count++
                }
            }
        }
        return if (count == 0) 0.0 else sum / count
    }

    /**
     * Exposures under one second become a reciprocal rounded to the nearest whole number, longer
     * ones are shown in seconds with two decimals. Example: 0.0025 gives 1/400 s, 0.3 gives 1/3 s
     * and 2.5 gives 2.5 s.
     */
    private fun formatExposureTime(seconds: Double): Any {
        if (seconds.isNaN() || seconds <= 0.0) return JSONObject.NULL
        if (seconds < 1.0) {
            val denominator = kotlin.math.round(1.0 / seconds).toInt()
            return "1/$denominator s"
        }
        return "${round(seconds)} s"
    }

    /**
     * Example: 5.6 gives f/5.6; NaN, zero or negative values give JSONObject.NULL.
     */
    private fun nullableAperture(value: Double): Any {
        return if (value.isNaN() || value <= 0.0) JSONObject.NULL else "f/${round(value)}"
    }

    private fun nullableFocalLength(value: Double): Any {
        return if (value.isNaN() || value <= 0.0) JSONObject.NULL else "${round(value)} mm"
    }

    /**
     * Unlike aperture and focal length, zero and negative biases are kept as valid settings, for
     * example -0.7 EV; only NaN marks a missing tag.
     */
    private fun nullableExposureBias(value: Double): Any {
        return if (value.isNaN()) JSONObject.NULL else "${round(value)} EV"
    }

    private fun nullableDouble(value: Double): Any {
        return if (value.isNaN()) JSONObject.NULL else round(value)
    }

    /**
     * Rounds to two decimals with kotlin.math.round, which sends ties to the even integer: 3.14159
     * becomes 3.14, and 0.125 becomes 12.5 hundredths, rounded to 12, giving 0.12.
     */
    private fun round(value: Double): Double {
        return kotlin.math.round(value * 100.0) / 100.0
    }

    /**
     * Mean luminance below 70 is dark and above 185 is bright; 70 and 185 themselves count as
     * balanced.
     */
    private fun brightnessLabel(mean: Double): String {
        return when {
            mean < 70 -> "dark"
            mean > 185 -> "bright"
            else -> "balanced"
        }
    }

    /**
     * Standard deviation below 35 is low and above 75 is high; the boundary values count as
     * normal.
     */
    private fun contrastLabel(contrast: Double): String {
        return when {
            contrast < 35 -> "low"
            contrast > 75 -> "high"
            else -> "normal"
        }
    }

    /**
     * Laplacian variance under 80 is low, under 220 is medium, and 220 or more is high.
     */
    private fun sharpnessLabel(sharpness: Double): String {
        return when {
            sharpness < 80 -> "low"
            sharpness < 220 -> "medium"
            else -> "high"
        }
    }

    /**
     * An average noise step above 6.5 is high, above 3.5 is medium, and 3.5 or less is low.
     */
    private fun noiseLabel(noise: Double): String {
        return when {
            noise > 6.5 -> "high"
            noise > 3.5 -> "medium"
            else -> "low"
        }
    }




    /**
     * Fetches the update page once on a dedicated single-thread executor, looks for the marker
     * text followed by digits and dots, and posts the update dialog when that version is newer
     * than the installed one. A non-200 response, a missing marker or any exception ends the check
     * silently, and the finally block disconnects and shuts the executor down after this one task.
     */
    private fun checkForUpdate() {
        val executor = Executors.newSingleThreadExecutor()

        executor.execute {
            var connection: HttpURLConnection? = null

            try {
                val url = URL(VERSION_URL)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.setRequestProperty("User-Agent", "Untamed-Nature-Shutter-Guide")

                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    return@execute
                }

                val responseText = connection.inputStream
                    .bufferedReader()
                    .use { it.readText() }

                val marker = "UNTAMED_APP_VERSION:"
                val markerIndex = responseText.indexOf(marker)

                if (markerIndex < 0) {
                    return@execute
                }

                // Takes the characters right after the marker for as long as they are digits or
                // dots. Example: UNTAMED_APP_VERSION:1.2.3 followed by other text yields 1.2.3,
                // while a space after the colon yields an empty string, which the isNotEmpty check
                // rejects.
                val versionText = responseText
                    .substring(markerIndex + marker.length)
                    .takeWhile { it.isDigit() || it == '.' }
                    .trim()

                if (
                    versionText.isNotEmpty() &&
                    isVersionNewer(versionText, installedVersionName())
                ) {
                    // The dialog needs the main thread, and the check runs on the executor thread.
                    // An activity closed in the meantime has no window left to show it in.
                    Handler(Looper.getMainLooper()).post {
                        if (!isFinishing && !isDestroyed) {
                            showUpdateDialog(versionText)
                        }
                    }
                }
            } catch (_: Exception) {
                // Keine Fehlermeldung im Hintergrund.
            } finally {
                connection?.disconnect()
                executor.shutdown()
            }
        }
    }

    /**
     * Compares dot-separated numbers from left to right, treating missing or non-numeric parts as
     * 0. Example: 1.2 is newer than 1.1.9 at the second part, 1.2 and 1.2.0 are equal so the
     * result is false, and 1..3 reads as 1.0.3.
     */
    private fun isVersionNewer(
        remoteVersion: String,
        localVersion: String
    ): Boolean {
        val remoteParts = remoteVersion
            .split(".")
            .map { it.toIntOrNull() ?: 0 }

        val localParts = localVersion
            .split(".")
            .map { it.toIntOrNull() ?: 0 }

        val maxParts = maxOf(
            remoteParts.size,
            localParts.size
        )

        for (index in 0 until maxParts) {
            val remotePart = remoteParts.getOrElse(index) { 0 }
            val localPart = localParts.getOrElse(index) { 0 }

            if (remotePart > localPart) return true
            if (remotePart < localPart) return false
        }

        return false
    }

    /**
     * Builds a dialog, so it runs on the main thread; the positive button opens the release page
     * in an external viewer.
     */
    private fun showUpdateDialog(newVersion: String) {
        AlertDialog.Builder(this)
            .setTitle("Neue Version verfügbar")
            .setMessage(
                "Für den Untamed Nature Wildlife Shutter Guide ist Version " +
                    "$newVersion verfügbar."
            )
            .setNegativeButton("Später", null)
            .setPositiveButton("Neue Version ansehen") { _, _ ->
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(WEBSITE_URL)
                    )
                )
            }
            .show()
    }

    /**
     * Drops the parked geolocation callback and destroys the WebView before the superclass call.
     */
    override fun onDestroy() {
        pendingGeolocationCallback = null
        pendingGeolocationOrigin = null

        webView.destroy()
        super.onDestroy()
    }

    /**
     * The request codes tell the permission and picker results apart in onRequestPermissionsResult
     * and onActivityResult; VERSION_URL is the update check source and WEBSITE_URL the page opened
     * from the update dialog.
     */
    companion object {
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1001
        private const val PHOTO_ANALYSIS_REQUEST_CODE = 1002
        private const val VERSION_URL =
            "https://www.photo-app.example/wildlife-shutter-guide/app-update-intern"
        private const val WEBSITE_URL =
            "https://www.photo-app.example/shutter_release.php"
    }

}
