package de.lanveria.wildlifeshutterguide

import android.os.Looper
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

val MainActivity.webView: WebView
    get() = ReflectionHelpers.getField(this, "webView")

/** The bridges that the activity registered, by name. */
val ShadowWebView.bridges: Map<String, Any>
    get() = ReflectionHelpers.getField(this, "javascriptInterfaces")

/** Calls a bridge's method as the page does: by the name that the activity registered. */
fun ShadowWebView.callBridge(bridge: String, method: String, vararg args: String): Any? {
    val target = getJavascriptInterface(bridge)
    return target.javaClass.methods.single { it.name == method }.apply { isAccessible = true }
        .invoke(target, *args)
}

/** Runs what other threads post to the main thread until [done] or until the time is up. */
fun idleMainLooperUntil(timeoutMillis: Long, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
