/*
 * Opens the manual through the AndroidManual bridge and checks the dialog that shows it. The
 * dialog holds a ScrollView with one LinearLayout, and each child of that layout is an ImageView
 * with one rendered page. The English test checks that every page is drawn at display width on
 * white with some content, and that Back closes the dialog and recycles the page bitmaps. A second
 * test checks that "de" gives a dialog with a German Back label.
 */
package de.lanveria.wildlifeshutterguide

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ManualTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun openManual(language: String): AlertDialog {
        // The bridge call only posts its work, so the looper must run before the dialog exists.
        shadowOf(activity.webView).callBridge("AndroidManual", "openManual", language)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun englishManualShowsEveryPageRenderedAndBackClosesIt() {
        val dialog = openManual("en")
        val pages = (shadowOf(dialog).view as ScrollView).getChildAt(0) as LinearLayout
        // The English manual has two pages, one ImageView each.
        assertEquals(2, pages.childCount)
        val bitmaps = (0 until pages.childCount).map {
            ((pages.getChildAt(it) as ImageView).drawable as BitmapDrawable).bitmap
        }
        for (bitmap in bitmaps) {
            assertEquals(activity.resources.displayMetrics.widthPixels, bitmap.width)
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // A white first pixel with at least one non-white pixel shows that a page was drawn on
            // a white background.
            assertEquals(Color.WHITE, pixels[0])
            assertTrue(pixels.any { it != Color.WHITE })
        }

        val back = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Back", back.text)
        back.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // Closing the dialog recycles every page bitmap.
        assertTrue(bitmaps.all(Bitmap::isRecycled))
    }

    @Test
    fun anyOtherLanguageOpensTheGermanManual() {
        assertEquals("Zurück", openManual("de").getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }
}
