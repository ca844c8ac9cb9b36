// Stand-in, not the product: the update server behind MainActivity's VERSION_URL can't be had
// here. This HTTPS server on 127.0.0.1:443 serves the version page at that URL's path, for the
// version that it is given. The runs point the URL's host at this machine (stubs/hosts) and trust
// its certificate, which the build makes (target/update-server.p12, the trust store of the runs).
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object UpdateServer {
    const val PATH = "/wildlife-shutter-guide/app-update-intern"

    /** The version served; null answers 404. */
    @Volatile
    var version: String? = null

    /** While set, answers wait until it opens (at most 10 s), as over a slow network. */
    @Volatile
    var answerGate: CountDownLatch? = null
    private var server: HttpsServer? = null

    @Synchronized
    fun serve(version: String?) {
        this.version = version
        if (server != null) return

        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use {
            keyStore.load(it, password)
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }
            .keyManagers
        val context = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }

        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext(PATH) { exchange ->
                answerGate?.await(10, TimeUnit.SECONDS)
                val served = this@UpdateServer.version
                if (served == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    val body = "<html><body>UNTAMED_APP_VERSION:$served<br></body></html>".toByteArray()
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
                exchange.close()
            }
            start()
        }
    }
}
