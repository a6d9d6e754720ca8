package com.fennolio.global_android

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import com.fennolio.global_android.stable.domain.DomainManager
import com.fennolio.global_android.stable.support.SupportInitializer
import com.fennolio.global_android.stable.support.SupportService
import com.fennolio.global_android.stable.web.WebViewManager
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the tests need of the host: time, the system's answers, fresh singletons. */
object TestHost {

    /** Runs the main looper, about twice as fast as real time, until the condition holds. */
    fun runUntil(timeoutMs: Long = 60000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
        }
        return true
    }

    /** The user allowed the exemption from battery optimisation. */
    fun allowBatteryExemption() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /**
     * Without the exemption, the user allows it on the splash's dialog, the system's request
     * opens, and the user comes back without granting it. Returns whether the splash asks again.
     */
    fun splashAsksAgainAfterADeclinedExemption(splash: Class<out Activity>): Boolean {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        val controller = Robolectric.buildActivity(splash).setup()
        runUntil(1000) { false }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil(1000) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

        controller.pause().resume()
        return runUntil(3000) { ShadowDialog.getShownDialogs().size == 2 && ShadowDialog.getLatestDialog().isShowing }
    }

    /** A splash destroyed during its domain check, as by a rotation. Returns whether it still started a screen. */
    fun destroyedSplashStartsAScreen(splash: Class<out Activity>): Boolean {
        allowBatteryExemption()
        Robolectric.buildActivity(splash).setup().pause().stop().destroy()
        return runUntil(3000) { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
    }

    /**
     * Starts the backend stand-in (stubs/Backend.java, data from -Dstub.data, default stubs/data)
     * once per JVM, trusts its certificate, and points the app's settings at it: the API, and the
     * first domain of its list as the default domain. Returns the API's URL.
     */
    fun useBackend(): String {
        val api = System.getProperty("stub.api.url") ?: startBackend()
        System.setProperty("app.api.base.url", api)
        System.setProperty("app.default.domain", domains(api).first())
        return api
    }

    /** The domain list the stand-in serves. */
    fun domains(api: String): List<String> {
        val array = JSONObject(URL("$api/api/domains").readText()).getJSONArray("domains")
        return (0 until array.length()).map { array.getString(it) }
    }

    private fun startBackend(): String {
        val keystore = File("target/stub/keystore.p12")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/Backend.java", System.getProperty("stub.data", "stubs/data"), keystore.path)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        val api = generateSequence { output.readLine() }.first { it.startsWith("ready ") }.removePrefix("ready ")
        thread(isDaemon = true) { output.forEachLine { println("stub: $it") } }
        val trusted = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "changeit".toCharArray()) } }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        System.setProperty("stub.api.url", api)
        return api
    }

    /** A loopback port where nothing listens. */
    fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    /** A WebView request for the url, as WebViewClient callbacks get it. */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Fresh singletons and no settings, after a test. */
    fun reset() {
        resetSingletons()
        System.clearProperty("app.api.base.url")
        System.clearProperty("app.default.domain")
    }

    /** The app's process-wide singletons outlive a test in Robolectric's class loader. */
    fun resetSingletons() {
        if (DomainManager.isInitialized()) DomainManager.getInstance().cleanup()
        if (com.fennolio.global_android.domain.DomainManager.isInitialized()) {
            com.fennolio.global_android.domain.DomainManager.getInstance().cleanup()
        }
        listOf(
            DomainManager::class.java to "INSTANCE",
            WebViewManager::class.java to "instance",
            SupportService::class.java to "INSTANCE",
            SupportInitializer::class.java to "INSTANCE",
            com.fennolio.global_android.domain.DomainManager::class.java to "instance",
            com.fennolio.global_android.web.WebViewManager::class.java to "instance"
        ).forEach { (cls, name) ->
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
