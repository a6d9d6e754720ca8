/*
 * Checks the stable start-up path with no reachable domain: the launcher's choice of splash, the
 * splash ending on the error page, the battery gate and a splash destroyed during its check.
 * `setUp` points both the API and the default domain at one closed port, so every domain check and
 * fetch fails.
 */
package com.fennolio.global_android.stable

import android.view.ViewGroup
import android.webkit.WebView
import com.fennolio.global_android.R
import com.fennolio.global_android.TestHost
import com.fennolio.global_android.launcher.LauncherActivity
import com.fennolio.global_android.stable.web.WebViewManager
import org.junit.After
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StableStartTest {

    @Before
    fun setUp() {
        TestHost.resetSingletons()
        // One closed port serves as both the API and the only domain, so no check can succeed.
        val nowhere = "http://127.0.0.1:${TestHost.closedPort()}"
        System.setProperty("app.api.base.url", nowhere)
        System.setProperty("app.default.domain", nowhere)
    }

    @After
    fun tearDown() {
        TestHost.reset()
    }

    @Test
    fun launcherOpensTheStableSplashWhenNoVersionIsSaved() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

        assertEquals(SplashActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        // The launcher only routes: it finishes once it has started the splash.
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun splashWithoutAReachableDomainEndsOnTheMainScreenShowingTheErrorPage() {
        TestHost.allowBatteryExemption()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertTrue(TestHost.runUntil { shadowOf(splash).peekNextStartedActivity() != null })
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("showErrorPage", false))
        // A zero timeout passes only if the WebView was already set up when the splash started the
        // main screen.
        assertTrue(WebViewManager.getInstance().awaitInitialization(0, TimeUnit.SECONDS))

        // The main screen is built from the splash's own intent, so the `showErrorPage` extra
        // reaches it.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val webView = main.findViewById<ViewGroup>(R.id.webViewContainer).getChildAt(0) as WebView
        assertTrue(TestHost.runUntil {
            shadowOf(webView).lastLoadDataWithBaseURL?.data?.contains("初始线路连接失败") == true
        })
    }

    @Test
    fun theBatteryGateAsksAgainWhenTheUserComesBackWithoutTheExemption() {
        // `TestHost` runs the whole scenario; `true` means the splash asked for the exemption a
        // second time.
        assertTrue(TestHost.splashAsksAgainAfterADeclinedExemption(SplashActivity::class.java))
    }

    @Test
    fun aSplashDestroyedDuringItsCheckOpensNoScreen() {
        // `false` means the destroyed splash started no activity.
        assertFalse(TestHost.destroyedSplashStartsAScreen(SplashActivity::class.java))
    }
}
