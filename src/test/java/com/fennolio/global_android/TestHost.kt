package com.fennolio.global_android

import android.os.Looper
import android.os.PowerManager
import com.fennolio.global_android.stable.domain.DomainManager
import com.fennolio.global_android.stable.support.SupportInitializer
import com.fennolio.global_android.stable.support.SupportService
import com.fennolio.global_android.stable.web.WebViewManager
import java.net.ServerSocket
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

    /** A loopback port where nothing listens. */
    fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    /** The app's process-wide singletons outlive a test in Robolectric's class loader. */
    fun resetSingletons() {
        if (DomainManager.isInitialized()) DomainManager.getInstance().cleanup()
        listOf(
            DomainManager::class.java to "INSTANCE",
            WebViewManager::class.java to "instance",
            SupportService::class.java to "INSTANCE",
            SupportInitializer::class.java to "INSTANCE"
        ).forEach { (cls, name) ->
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
