package de.lanveria.wildlifeshutterguide

import android.webkit.WebView
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

val MainActivity.webView: WebView
    get() = ReflectionHelpers.getField(this, "webView")

/** Calls a bridge's method as the page does: by the name that the activity registered. */
fun ShadowWebView.callBridge(bridge: String, method: String, vararg args: String): Any? {
    val target = getJavascriptInterface(bridge)
    return target.javaClass.methods.single { it.name == method }.apply { isAccessible = true }
        .invoke(target, *args)
}
