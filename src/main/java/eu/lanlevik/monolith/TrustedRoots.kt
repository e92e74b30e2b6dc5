/*
 * Lets HTTPS trust the bundled ISRG Root X1 (raw/isrg_root_x1, PEM) beside the system's roots, for
 * older devices whose system store lacks it. install builds one SSLContext whose trust manager
 * accepts a chain that either the system's default trust or a key store holding that certificate
 * accepts, and makes its socket factory the HttpsURLConnection default. Host names are still
 * checked by HttpsURLConnection. A failure keeps the system's trust alone; describe tells which.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.util.Log
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** Корни доверия HTTPS: системные и встроенный ISRG Root X1. */
object TrustedRoots {

    private const val TAG = "TrustedRoots"

    /** Null while the bundled root is in place, otherwise why it is not. */
    @Volatile private var failure: String? = "не установлен"

    fun install(context: Context) {
        if (failure == null) return
        try {
            val cert = context.resources.openRawResource(R.raw.isrg_root_x1).use {
                CertificateFactory.getInstance("X.509").generateCertificate(it)
            }
            val bundled = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setCertificateEntry("isrg_root_x1", cert)
            }
            val system = trustManager(null)
            val extra = trustManager(bundled)
            val either = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                    system.checkClientTrusted(chain, authType)

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    try {
                        system.checkServerTrusted(chain, authType)
                    } catch (e: CertificateException) {
                        // Not trusted by the system: the bundled root may still anchor the chain.
                        extra.checkServerTrusted(chain, authType)
                    }
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> =
                    system.acceptedIssuers + extra.acceptedIssuers
            }
            val ssl = SSLContext.getInstance("TLS")
            ssl.init(null, arrayOf(either), null)
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
            failure = null
        } catch (e: Exception) {
            Log.w(TAG, "ISRG Root X1 not installed", e)
            failure = e.message ?: e.javaClass.simpleName
        }
    }

    /** A short phrase for the start line of the log. */
    fun describe(): String = failure?.let { "HTTPS: только системные корни (ISRG Root X1: $it)" }
        ?: "HTTPS: системные корни + ISRG Root X1"

    /** The X509TrustManager of [keyStore], or of the system's default trust when it is null. */
    private fun trustManager(keyStore: KeyStore?): X509TrustManager {
        val f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        f.init(keyStore)
        return f.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
