/*
 * Robolectric tests that drive the enhanced version end to end: launcher routing, the splash
 * check, domain switching after main-frame, SSL and repeated API errors, background monitoring,
 * the error page with its debug info and support list, volume-key controls and session-cookie
 * copying. Every test starts from reset singletons and the domain list TestHost returns, and
 * tearDown resets TestHost again, so no DomainManager or WebViewManager state carries over. Most
 * switching tests put a failing domain first and assert that the WebView ends on domains[0],
 * confirmed by the switch toast.
 */
package com.fennolio.global_android

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.launcher.AppVersion
import com.fennolio.global_android.launcher.LauncherActivity
import com.fennolio.global_android.launcher.VersionSelector
import com.fennolio.global_android.ui.LogActivity
import com.fennolio.global_android.web.WebViewErrorHandler
import com.fennolio.global_android.web.WebViewManager
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The enhanced version's jobs against the stand-in, and the error handler's rules. */
@RunWith(RobolectricTestRunner::class)
class EnhancedJobsTest {
    /**
     * A getter, so it follows the application Robolectric creates for each test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /** healthy, hijacked by a redirect, foreign content, down, a copy of the site that its backend does not verify */
    private lateinit var domains: List<String>
    /**
     * Looked up on each use, so it belongs to the WebViewManager instance of the current test.
     */
    private val handler get() = WebViewManager.getInstance().errorHandler

    @Before
    fun setUp() {
        // Reset before the list is built, so no earlier test's manager survives into this one.
        TestHost.resetSingletons()
        domains = TestHost.domains(TestHost.useBackend())
        TestHost.allowBatteryExemption()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @After
    fun tearDown() {
        TestHost.reset()
    }


    /** The next activity of this app that was started, past system screens. */
    private fun nextAppActivity(): Intent? {
        // Each poll consumes the queue: intents of other packages are skipped, and null comes back
        // once it is empty.
        while (true) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
            if (next.component?.packageName == app.packageName) return next
        }
    }

    private fun mainScreen(): WebView {
        // Initialized only when no test has done so yet, so a manager a test set up beforehand is
        // reused.
        if (!DomainManager.isInitialized()) DomainManager.initialize(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The WebView is the first child of webViewContainer.
        val webView = main.findViewById<ViewGroup>(R.id.webViewContainer)!!.getChildAt(0) as WebView
        // The switching tests rely on the main screen starting on domains[0].
        assertTrue(TestHost.runUntil { shadowOf(webView).lastLoadedUrl == domains[0] })
        return webView
    }

    /** The URL the WebView was asked to load when the app switched to a found domain (its toast). */
    private fun switchedUrl(webView: WebView): String? {
        // Waiting for the toast first makes lastLoadedUrl read after the switch rather than before
        // it.
        assertTrue(TestHost.runUntil { ShadowToast.getTextOfLatestToast() == "已找到可用线路" })
        return shadowOf(webView).lastLoadedUrl
    }

    /** The app's list (the build's assets/domains.json, the stand-in's here): hijacked and down ones before the healthy one. */
    @Test
    fun enhancedSplashChecksTheAppsListAndTheMainScreenLoadsTheHealthyDomain() {
        // Cleared so the count lines asserted below come from this splash run alone.
        ShadowLog.clear()
        VersionSelector.saveSelectedVersion(app, AppVersion.ENHANCED)
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        // With ENHANCED saved, LauncherActivity must start the root package's SplashActivity.
        assertEquals(SplashActivity::class.java.name, nextAppActivity()!!.component!!.className)

        Robolectric.buildActivity(SplashActivity::class.java).setup()
        var next: Intent? = null
        // next keeps the first app activity found, because each nextAppActivity call consumes the
        // queue.
        assertTrue(TestHost.runUntil { next = next ?: nextAppActivity(); next != null })
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertFalse(next!!.getBooleanExtra("showErrorPage", false))
        // The splash check must have cached domains[0] as the fastest valid domain.
        assertEquals(domains[0], DomainManager.getInstance().healthChecker.getBestValidDomain())
        assertTrue(WebViewManager.getInstance().awaitInitialization(0, TimeUnit.SECONDS))
        val log = ShadowLog.getLogsForTag("WebApp").map { it.msg.trim() }
        // The classification summary is logged under the WebApp tag; these counts tie the test to
        // the app's list of four domains.
        assertTrue(log.containsAll(listOf("總域名: 4", "正常域名: 1", "劫持域名: 2", "屏蔽域名: 1")))

        // Built from the splash's intent, so its extras reach MainActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val webView = main.findViewById<ViewGroup>(R.id.webViewContainer)!!.getChildAt(0) as WebView
        assertTrue(TestHost.runUntil { shadowOf(webView).lastLoadedUrl == domains[0] })
    }

    @Test
    fun theBatteryGateAsksAgainWhenTheUserComesBackWithoutTheExemption() {
        assertTrue(TestHost.splashAsksAgainAfterADeclinedExemption(SplashActivity::class.java))
    }

    @Test
    fun aSplashDestroyedDuringItsCheckOpensNoScreen() {
        assertFalse(TestHost.destroyedSplashStartsAScreen(SplashActivity::class.java))
    }

    @Test
    fun aMainFrameErrorSwitchesToADetectedWorkingDomain() {
        DomainManager.initialize(app)
        val manager = DomainManager.getInstance()
        // The down domain comes first and the redirect-hijacked one next, so only domains[0] can
        // win the switch.
        manager.updateDomainsFromBootstrap(listOf(domains[3], domains[1], domains[0]))
        val webView = mainScreen()
        // Moves the WebView off domains[0], so the assertion below sees only the switch's load.
        webView.loadUrl("about:blank")

        // The true marks a main-frame request; a refused connection on it starts the switch.
        handler.handleError(TestHost.request(domains[3] + "/", true), null, "net::ERR_CONNECTION_REFUSED")

        assertEquals(domains[0], switchedUrl(webView))
        assertEquals(domains[0], manager.getCurrentDomain())
        // The failed domain must also be cached as unavailable.
        assertTrue(manager.healthChecker.isKnownUnavailable(domains[3]))
    }

    @Test
    fun errorPageShowsDebugInfoAndTheSupportList() {
        val webView = mainScreen()
        WebViewManager.getInstance().showErrorPage(false, null)

        // Debug info arrives later through a __setDebugInfo call, a function that the loaded page
        // defines itself.
        assertTrue(TestHost.runUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("__setDebugInfo") == true })
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("Localland"))
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("window.__setDebugInfo = function"))
        val page = shadowOf(webView).getJavascriptInterface("android")
        // Calls the page's bridge method by reflection, as the page's script would.
        page.javaClass.getMethod("getSupportList").apply { isAccessible = true }.invoke(page)
        assertTrue(TestHost.runUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("displaySupportOptions") == true })
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("Help centre"))

        // The all-domains-unavailable page has its own statistics but the same debug-info hook.
        WebViewManager.getInstance().showAllDomainsUnavailableError()
        assertTrue(TestHost.runUntil { shadowOf(webView).lastLoadDataWithBaseURL?.data?.contains("stat-number") == true })
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("window.__setDebugInfo = function"))

        // the page's retry button: a full check that shows its progress, then the working domain
        webView.loadUrl("about:blank")
        page.javaClass.getMethod("loadDefaultDomain").apply { isAccessible = true }.invoke(page)
        assertTrue(TestHost.runUntil { shadowOf(webView).lastLoadDataWithBaseURL?.data?.contains("正在检测可用线路") == true })
        assertEquals(domains[0], switchedUrl(webView))
    }

    @Test
    fun whenNoDomainWorksTheTenantsBootstrapListIsCheckedNext() {
        DomainManager.initialize(app)
        val manager = DomainManager.getInstance()
        val webView = mainScreen()
        // With domains[3] as the only listed domain, nothing on the current list can win.
        manager.updateDomainsFromBootstrap(listOf(domains[3]))
        webView.loadUrl("about:blank")

        handler.handleError(TestHost.request(domains[3] + "/", true), null, "net::ERR_CONNECTION_REFUSED")

        assertEquals(domains[0], switchedUrl(webView))
        // The manager's list is replaced by the bootstrap result, which holds only domains[0].
        assertEquals(listOf(domains[0]), manager.getDomains())
        // The new list is also written to files/domains.json.
        assertTrue(java.io.File(app.filesDir, "domains.json").readText().contains("127.0.0.2"))
    }

    @Test
    fun domainBadgeShowsBothHostsAndTheLogButtonOpensTheLogViewer() {
        DomainManager.initialize(app)
        // With one listed domain, the WebView and the manager point at the same host.
        DomainManager.getInstance().updateDomainsFromBootstrap(listOf(domains[0]))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = main.findViewById<TextView>(R.id.domainBadge)!!

        // Both lines show the same host, and the badge then carries the highlight background.
        assertTrue(TestHost.runUntil { badge.text.toString() == "WEB: 127.0.0.2\nMGR: 127.0.0.2" })
        assertEquals(R.drawable.bg_domain_badge_highlight, shadowOf(badge.background).createdFromResId)
        main.findViewById<View>(R.id.logButton)!!.performClick()
        // The log button must start LogActivity.
        assertEquals(LogActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun volumeKeysForceTheNextDomainOrOpenTheVersionSwitch() {
        DomainManager.initialize(app)
        // A second domain gives a forced switch somewhere to go: domains[2] after domains[0].
        DomainManager.getInstance().updateDomainsFromBootstrap(listOf(domains[0], domains[2]))
        VersionSelector.saveSelectedVersion(app, AppVersion.ENHANCED)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val webView = main.findViewById<ViewGroup>(R.id.webViewContainer)!!.getChildAt(0) as WebView
        assertTrue(TestHost.runUntil { shadowOf(webView).lastLoadedUrl != null })

        // Volume up and down held together force the next domain; both keys are released before
        // the next step.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // Allows up to 5000 ms for the switch to domains[2] to load.
        assertTrue(TestHost.runUntil(5000) { shadowOf(webView).lastLoadedUrl == domains[2] })
        main.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        main.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))

        // Two volume-down presses in a row open the version-switch dialog; its positive button
        // saves STABLE and restarts through LauncherActivity.
        repeat(2) {
            main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
            main.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var restart: Intent? = null
        assertTrue(TestHost.runUntil(5000) { restart = restart ?: nextAppActivity(); restart != null })
        assertEquals(LauncherActivity::class.java.name, restart!!.component!!.className)
        assertEquals(AppVersion.STABLE, VersionSelector.getSelectedVersion(app))
    }

    @Test
    fun anSslErrorOnAListedDomainMarksItAndSwitches() {
        DomainManager.initialize(app)
        val manager = DomainManager.getInstance()
        // domains[3] first, with domains[0] as the only alternative.
        manager.updateDomainsFromBootstrap(listOf(domains[3], domains[0]))
        val webView = mainScreen()
        webView.loadUrl("about:blank")

        @Suppress("DEPRECATION")
        val certificate = SslCertificate("127.0.0.5", "stand-in", "20260101000000Z", "20270101000000Z")
        // The SSL error goes straight to the WebView's client for a URL on domains[3].
        shadowOf(webView).webViewClient.onReceivedSslError(webView, null, SslError(SslError.SSL_UNTRUSTED, certificate, domains[3] + "/"))

        assertEquals(domains[0], switchedUrl(webView))
        assertEquals(domains[0], manager.getCurrentDomain())
        assertTrue(manager.healthChecker.isKnownUnavailable(domains[3]))
    }

    @Test
    fun monitoringSwitchesToTheBestDomainAndReloadsTheWebView() {
        DomainManager.initialize(app)
        val manager = DomainManager.getInstance()
        val webView = mainScreen()
        manager.updateDomainsFromBootstrap(listOf(domains[3]))
        // The WebView starts on the down domain, so the reload to domains[0] is visible.
        webView.loadUrl(domains[3])

        manager.startBackgroundMonitoring()

        assertTrue(TestHost.runUntil { manager.getCurrentDomain() == domains[0] && shadowOf(webView).lastLoadedUrl == domains[0] })
        // Stopped before the cache assertion, so no further round changes it.
        manager.stopBackgroundMonitoring()
        // After monitoring, domains[0] must be the only valid cached domain.
        assertEquals(listOf(domains[0]), manager.healthChecker.getAllValidDomains())
    }

    @Test
    fun errorDescriptionsMapToTypesAndOnlyServerSideOnesCountForApis() {
        // Private methods reached by reflection.
        val parse = WebViewErrorHandler::class.java.getDeclaredMethod("parseError", String::class.java).apply { isAccessible = true }
        val isApi = WebViewErrorHandler::class.java.getDeclaredMethod("isApiError", WebViewErrorHandler.ErrorType::class.java).apply { isAccessible = true }
        fun type(description: String?) = parse.invoke(handler, description) as WebViewErrorHandler.ErrorType

        // A number after "HTTP Error: " becomes HttpError; a non-number stays Other with the full
        // text.
        assertEquals(WebViewErrorHandler.ErrorType.HttpError(502), type("HTTP Error: 502"))
        assertEquals(WebViewErrorHandler.ErrorType.Other("HTTP Error: abc"), type("HTTP Error: abc"))
        assertEquals(WebViewErrorHandler.ErrorType.ConnectionTimeout, type("dns timeout"))
        assertEquals(WebViewErrorHandler.ErrorType.NetworkError, type("net::ERR_FAILED"))
        // Empty responses and 502 count as API errors; 404 and timeouts do not.
        assertEquals(listOf(true, true, false, false), listOf(type("net::ERR_EMPTY_RESPONSE"), type("HTTP Error: 502"),
            type("HTTP Error: 404"), type("net::ERR_CONNECTION_TIMED_OUT")).map { isApi.invoke(handler, it) })
    }

    @Test
    fun fiveApiErrorsOnAHostMarkItUnavailableAndResetItsCount() {
        DomainManager.initialize(app)
        // consecutive() reads the error count stored for domains[3]'s host through reflection, or
        // null once that entry is gone.
        val errors = WebViewErrorHandler::class.java.getDeclaredField("apiErrorMap").apply { isAccessible = true }.get(handler) as Map<*, *>
        fun consecutive() = errors["127.0.0.5"]?.let { it.javaClass.getMethod("getConsecutiveErrors").apply { isAccessible = true }.invoke(it) }
        // false marks a request that is not main-frame: an API call on domains[3].
        val apiCall = TestHost.request(domains[3] + "/api/user", false)

        // Four errors only raise the count; the host is not yet marked unavailable.
        repeat(4) { handler.handleError(apiCall, null, "net::ERR_EMPTY_RESPONSE") }
        assertEquals(4, consecutive())
        assertFalse(DomainManager.getInstance().healthChecker.isKnownUnavailable(domains[3]))

        // The fifth error removes the count entry and marks the host unavailable.
        handler.handleError(apiCall, null, "net::ERR_EMPTY_RESPONSE")
        assertNull(consecutive())
        assertTrue(DomainManager.getInstance().healthChecker.isKnownUnavailable(domains[3]))
    }

    @Test
    fun withinTheCooldownACachedDomainSkipsTheSwitchAndNoneShowsTheErrorPage() {
        val webView = mainScreen()
        val checker = DomainManager.getInstance().healthChecker
        // A fresh, valid cache entry for domains[0].
        checker.updateAvailabilityDetailed(domains[0], true, 0.1, true, "t")
        // Setting lastSwitchTime to now puts the handler inside its switch cooldown.
        handler.lastSwitchTime = System.currentTimeMillis()
        webView.loadUrl("about:blank")

        handler.handleDomainError(false, "x")
        // The condition never holds; this only lets pending work run for 500 ms.
        TestHost.runUntil(500) { false }
        // Within the cooldown and with a cached domain, neither a reload nor the error page
        // happens.
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)

        // Without any cached domain, the same call must show the error page.
        checker.clearAllCache()
        handler.handleDomainError(false, "x")
        assertTrue(TestHost.runUntil { shadowOf(webView).lastLoadDataWithBaseURL?.data?.contains("<html") == true })
    }

    @Test
    fun onlyTheSessionCookieIsCopiedToTheNewDomain() {
        mainScreen()
        val cookies = CookieManager.getInstance()
        // Two cookies on the old origin; only the session cookie should move.
        cookies.setCookie("https://a.test", "theme=dark")
        cookies.setCookie("https://a.test", "JSESSIONID=abc123")

        assertTrue(handler.copySessionCookie("https://a.test", "https://b.test"))
        assertEquals("JSESSIONID=abc123", cookies.getCookie("https://b.test"))
        // When the source has no session cookie, the copy still reports true and sets nothing.
        assertTrue(handler.copySessionCookie("https://c.test", "https://d.test"))
        assertNull(cookies.getCookie("https://d.test"))
    }
}
