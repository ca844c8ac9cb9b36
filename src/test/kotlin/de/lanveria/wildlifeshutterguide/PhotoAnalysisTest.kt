/*
 * Drives the AndroidPhotoAnalysis bridge as the page does. photo writes a test JPEG with optional
 * EXIF tags and serves it at a content URI, pick calls choosePhoto and answers the document
 * picker, and answer waits for the script the activity evaluates for one request id and decodes
 * its result. The tests cover the preview with EXIF values, cancelled picks, keeping the last
 * photo that worked after a broken pick, and a large photo that is sampled down and turned before
 * it is measured.
 */
package de.lanveria.wildlifeshutterguide

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class PhotoAnalysisTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = shadowOf(activity.webView)

    /** A JPEG of the given size, each pixel coloured by [color], with the given EXIF tags. */
    private fun photo(width: Int, height: Int, exif: Map<String, String> = emptyMap(), color: (Int, Int) -> Int): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Fills every pixel from the colour function, so each test controls exactly what the
        // analysis measures.
        for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, color(x, y))
        val file = File.createTempFile("photo", ".jpg", activity.cacheDir)
        // JPEG is lossy, so colours come back near, not exactly at, the values set here, and the
        // assertions allow for that.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        if (exif.isNotEmpty()) {
            // EXIF tags are added to the file after compress wrote it, because compress writes
            // none.
            ExifInterface(file.path).apply { exif.forEach(::setAttribute) }.saveAttributes()
        }
        val uri = Uri.parse("content://photos/${file.name}")
        // The supplier gives a new stream for each open, so the activity can read the same URI
        // more than once.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    private fun call(method: String, requestId: String, payload: String) {
        webView.callBridge("AndroidPhotoAnalysis", method, requestId, payload)
        // Each bridge method takes a request id and a JSON payload; idling runs what the call
        // posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the picker as the page does and answers it as the document picker does. */
    private fun pick(requestId: String, payload: String, uri: Uri?): ShadowActivity.IntentForResult {
        call("choosePhoto", requestId, payload)
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(
            picker.intent,
            if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            uri?.let { Intent().setData(it) }
        )
        return picker
    }

    /** Runs the main thread until the page got the answer for [requestId], and returns it. */
    private fun answer(requestId: String): JSONObject {
        // Includes the quoted request id, so an earlier answer for another id does not end the
        // wait.
        val prefix = "window.lanveRiaPhotoAnalysisResult(${JSONObject.quote(requestId)},"
        idleMainLooperUntil(10_000) { webView.lastEvaluatedJavascript?.startsWith(prefix) == true }
        val arguments = webView.lastEvaluatedJavascript.removePrefix("window.lanveRiaPhotoAnalysisResult(").removeSuffix(")")
        // For example window.lanveRiaPhotoAnalysisResult("pick-1",{...}) becomes the array
        // ["pick-1",{...}], and getString(1) gives the text of the result to parse.
        return JSONObject(JSONArray("[$arguments]").getString(1))
    }

    @Test
    fun choosePhotoOpensThePickerAndAnswersWithPreviewAndExif() {
        val uri = photo(
            60,
            40,
            mapOf(
                ExifInterface.TAG_EXPOSURE_TIME to "0.004",
                ExifInterface.TAG_F_NUMBER to "5.6",
                ExifInterface.TAG_ISO_SPEED_RATINGS to "800"
            )
        ) { _, _ -> Color.rgb(90, 120, 60) }
        val picker = pick("pick-1", """{"prepareOnly":true}""", uri).also { assertEquals(1002, it.requestCode) }.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("image/*", picker.type)
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))

        val result = answer("pick-1")
        val preview = result.getString("preview")
        assertTrue(preview.startsWith("data:image/jpeg;base64,"))
        val bytes = Base64.decode(preview.substringAfter(","), Base64.DEFAULT)
        // The 60 px photo keeps its full width in the preview.
        assertEquals(60, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        val exif = result.getJSONObject("exif")
        // An exposure time of 0.004 s is 1/0.004 = 250, so it is shown as 1/250 s; no focal length
        // tag was written, so that value is null.
        assertEquals("1/250 s", exif.getString("shutter"))
        assertEquals("f/5.6", exif.getString("aperture"))
        assertEquals(800, exif.getInt("iso"))
        assertTrue(exif.isNull("focalLength"))
        assertTrue(!result.has("analysis"))
    }

    @Test
    fun cancelledPickAndAnalysisBeforeAnyPhotoAnswerNoPhotoSelected() {
        pick("pick-1", """{"prepareOnly":true}""", null)
        assertEquals("NO_PHOTO_SELECTED", answer("pick-1").getString("error"))

        // Analysis before any photo has been picked gives the same error as a cancelled pick.
        call("analyzePhoto", "analysis-1", "{}")
        assertEquals("NO_PHOTO_SELECTED", answer("analysis-1").getString("error"))
    }

    @Test
    fun analyzePhotoAnalysesTheLastPhotoThatWorkedWithThePagesGuide() {
        pick("pick-1", """{"prepareOnly":true}""", photo(40, 30) { _, _ -> Color.rgb(20, 20, 20) })
        answer("pick-1")
        val broken = Uri.parse("content://photos/broken.jpg")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(broken) { "no image".byteInputStream() }
        // These bytes are not an image, so the pick fails, but the next analysis still uses the
        // 40x30 photo from pick-1.
        pick("pick-2", """{"prepareOnly":true}""", broken)
        assertEquals("Foto konnte nicht analysiert werden.", answer("pick-2").getString("error"))

        val payload = """{"category":"Vögel","situation":"Im Flug","guide":{"shutter":"1/2000 s"}}"""
        // Category, situation and guide come back unchanged in the result.
        call("analyzePhoto", "analysis-1", payload)
        val result = answer("analysis-1")
        assertEquals("Vögel", result.getString("category"))
        assertEquals("Im Flug", result.getString("situation"))
        assertEquals("1/2000 s", result.getJSONObject("guide").getString("shutter"))
        assertEquals(40, result.getJSONObject("image").getInt("analyzedWidth"))

        val analysis = result.getJSONObject("analysis")
        // One flat grey of 20 gives a dark image with low contrast and no edges, so every label is
        // low or dark.
        assertEquals("dark", analysis.getString("brightnessLabel"))
        assertEquals("low", analysis.getString("contrastLabel"))
        assertEquals("low", analysis.getString("sharpnessLabel"))
        val histogram = analysis.getJSONArray("histogram")
        assertEquals(256, histogram.length())
        // 256 bins, one per grey level, that together count each of the 40*30 = 1200 pixels
        // exactly once.
        assertEquals(40 * 30, (0 until 256).sumOf { histogram.getInt(it) })
    }

    @Test
    fun aLargeRotatedPhotoIsSampledDownAndTurnedBeforeTheAnalysis() {
        val uri = photo(1200, 800, mapOf(ExifInterface.TAG_ORIENTATION to "6")) { x, _ ->
            val grey = x * 255 / 1199
            Color.rgb(grey, grey, grey)
        }
        pick("pick-1", "{}", uri)
        val result = answer("pick-1")
        val image = result.getJSONObject("image")
        assertEquals(listOf(1200, 800, 400, 600), listOf("width", "height", "analyzedWidth", "analyzedHeight").map(image::getInt))

        val analysis = result.getJSONObject("analysis")
        assertEquals(127.0, analysis.getDouble("brightnessMean"), 3.0)
        assertEquals("balanced", analysis.getString("brightnessLabel"))
        assertEquals("normal", analysis.getString("contrastLabel"))
        val histogram = analysis.getJSONArray("histogram")
        // The histogram counts the analysed pixels, 400*600 = 240000, not the 960000 of the
        // original photo.
        assertEquals(400 * 600, (0 until 256).sumOf { histogram.getInt(it) })
    }
}
