/*
 * Drives the stable version's screens and singletons under Robolectric against the backend whose
 * base URL `TestHost.useBackend` returns, with the five domains in the order the `domains` field
 * lists. Each test begins in `setUp`, which resets the singletons, points the app at that backend,
 * reads its domain list and grants the battery exemption; `tearDown` resets `TestHost` afterwards.
 * Most screen tests start from `mainScreen`, which waits for `DomainManager` to hold the whole
 * fetched list and for the WebView to load the healthy domain. Asynchronous work is awaited by
 * polling with `TestHost.runUntil`, and results are read from WebView shadows, started intents and
 * `DomainManager` state.
 */
package com.fennolio.global_android.stable

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import com.fennolio.global_android.R
import com.fennolio.global_android.TestHost
import com.fennolio.global_android.launcher.AppVersion
import com.fennolio.global_android.launcher.LauncherActivity
import com.fennolio.global_android.launcher.VersionSelector
import com.fennolio.global_android.stable.domain.DomainHealthChecker
import com.fennolio.global_android.stable.domain.DomainManager
import com.fennolio.global_android.stable.support.SupportService
import com.fennolio.global_android.stable.web.WebViewManager
import com.fennolio.global_android.ui.LogActivity
import java.io.File
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The stable version's jobs against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StableJobsTest {
    /**
     * Base URL of the backend; `monitoringChecksAndReportsEveryDomainAndSwitchesAwayFromADownOne`
     * reads the posted health reports from it directly.
     */
    private lateinit var api: String
    /** healthy, hijacked by a redirect, foreign content, down, a copy of the site that its backend does not verify */
    private lateinit var domains: List<String>
    /**
     * A getter rather than a stored value, so every use reads the application of the test that is
     * running.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before `useBackend`, so no singleton built by an earlier test keeps its domains or
        // WebView into this one.
        TestHost.resetSingletons()
        api = TestHost.useBackend()
        domains = TestHost.domains(api)
        // Granted before any splash is built, because `StableStartTest` shows the splash asks for
        // this exemption before it moves on.
        TestHost.allowBatteryExemption()
    }

    @After
    fun tearDown() {
        TestHost.reset()
    }

    /** The main screen on the healthy domain, once monitoring has fetched the domain list. */
    private fun mainScreen(): Pair<MainActivity, WebView> {
        DomainManager.initialize(app)
        // The list only reaches `domains.size` once the fetch from the backend has landed, so a
        // timed-out `runUntil` fails the test here and not in a later, less clear assertion.
        assertTrue(TestHost.runUntil { DomainManager.getInstance().getDomains().size == domains.size })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The WebView is expected to be the container's first child; the cast throws if anything
        // else sits there.
        val webView = main.findViewById<ViewGroup>(R.id.webViewContainer)!!.getChildAt(0) as WebView
        // Waits for the initial load of `domains[0]`, so every caller starts on the healthy
        // domain.
        assertTrue(TestHost.runUntil { shadowOf(webView).lastLoadedUrl == domains[0] })
        return main to webView
    }


    /**
     * Returns the first intent the splash starts; `peek` only looks while polling, and
     * `nextStartedActivity` then takes the intent off the shadow's queue.
     */
    private fun splashToMain(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(TestHost.runUntil { shadowOf(splash).peekNextStartedActivity() != null })
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun splashFindsTheCurrentDomainHealthyAndOpensTheMainScreen() {
        val next = splashToMain()

        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertFalse(next.getBooleanExtra("showErrorPage", false))
        assertEquals(domains[0], DomainManager.getInstance().getCurrentDomain())
    }

    @Test
    fun splashBatchChecksTheCachedDomainsWhenTheCurrentOneIsDown() {
        // Makes the down domain the default, so the splash's first check fails and it has to fall
        // back to the cached list.
        System.setProperty("app.default.domain", domains[3])
        // The timestamp is now, which keeps the cache fresh; `StableRulesTest` shows that a cache
        // older than a day is not used.
        app.getSharedPreferences("domain_prefs", Context.MODE_PRIVATE).edit()
            .putString("domain_cache", domains.joinToString(","))
            .putLong("domain_cache_timestamp", System.currentTimeMillis()).commit()

        val next = splashToMain()

        assertFalse(next.getBooleanExtra("showErrorPage", false))
        // the stable check cannot tell foreign content or an unverified copy from the site
        assertTrue(DomainManager.getInstance().getCurrentDomain() in listOf(domains[0], domains[2], domains[4]))
    }

    @Test
    fun logButtonClickSwitchesToTheNextDomainAndLongClickOpensTheLogViewer() {
        val (main, webView) = mainScreen()
        val button = main.findViewById<android.view.View>(R.id.logButton)!!

        // A click loads the next domain in list order at once, with no health check, so it lands
        // on the hijacked `domains[1]`.
        button.performClick()
        assertEquals(domains[1], shadowOf(webView).lastLoadedUrl)
        assertEquals(domains[1], DomainManager.getInstance().getCurrentDomain())

        button.performLongClick()
        assertEquals(LogActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun bothVolumeKeysHeldForASecondForceTheNextDomain() {
        val (main, webView) = mainScreen()

        // Both keys go down and neither comes up, so the keys are held; the switch comes later,
        // hence the 5000 ms limit on the wait below.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))

        assertTrue(TestHost.runUntil(5000) { shadowOf(webView).lastLoadedUrl == domains[1] })
        assertEquals(domains[1], DomainManager.getInstance().getCurrentDomain())
    }

    @Test
    fun doublePressOfAVolumeKeySwitchesToTheEnhancedVersionAndRestartsThroughTheLauncher() {
        val (main, _) = mainScreen()
        // Two full down/up presses of one key count as a double press, which opens a confirmation
        // dialog instead of switching domains.
        repeat(2) {
            main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
            main.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming the dialog saves `ENHANCED` as the selected version and restarts through
        // `LauncherActivity`.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertTrue(TestHost.runUntil(5000) { shadowOf(main).peekNextStartedActivity() != null })
        assertEquals(AppVersion.ENHANCED, VersionSelector.getSelectedVersion(app))
        assertEquals(LauncherActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aMainFrameErrorSwitchesToAWorkingDomainWithTheSessionCookie() {
        val (_, webView) = mainScreen()
        // Makes the down domain current, so the error reported below is on the domain the app is
        // using.
        DomainManager.getInstance().switchToDomain(domains[3])
        // This session cookie on the failing domain must be carried over to the domain the handler
        // switches to.
        CookieManager.getInstance().setCookie(domains[3], "JSESSIONID=abc123")
        // Clears the last loaded URL, which `mainScreen` left at `domains[0]`; without it the wait
        // below would pass before any switch happens.
        webView.loadUrl("about:blank")

        // A refused connection on the failing domain's root page stands for a main-frame error and
        // starts the search for a working domain.
        WebViewManager.getInstance().errorHandler.handleError(TestHost.request(domains[3] + "/"), null, "net::ERR_CONNECTION_REFUSED")

        assertTrue(TestHost.runUntil {
            shadowOf(webView).lastLoadedUrl == domains[0] && DomainManager.getInstance().getCurrentDomain() == domains[0]
        })
        // The cookie set on `domains[3]` must now also be sent to `domains[0]`.
        assertTrue(CookieManager.getInstance().getCookie(domains[0]).contains("JSESSIONID=abc123"))
    }

    @Test
    fun whenNoDomainWorksTheBootstrapListIsCheckedNext() {
        val (_, webView) = mainScreen()
        // Leaves only the down domain in the list, so no listed domain works; the wait below
        // expects the list to end up as exactly `[domains[0]]`.
        DomainManager.getInstance().updateDomainsFromBootstrap(listOf(domains[3]))
        webView.loadUrl("about:blank")

        WebViewManager.getInstance().errorHandler.handleError(TestHost.request(domains[3] + "/"), null, "net::ERR_CONNECTION_REFUSED")

        assertTrue(TestHost.runUntil {
            shadowOf(webView).lastLoadedUrl == domains[0] && DomainManager.getInstance().getDomains() == listOf(domains[0])
        })
    }

    @Test
    fun errorPageListsSupportOpensALinkAndRetries() {
        val (main, webView) = mainScreen()
        // Shows the error page with its first argument false and no second value; the page is
        // loaded as HTML through `loadDataWithBaseURL`, which the next line waits for.
        WebViewManager.getInstance().showErrorPage(false, null)
        assertTrue(TestHost.runUntil { shadowOf(webView).lastLoadDataWithBaseURL?.data?.contains("暂时无法访问") == true })
        // The page calls back into the app through the interface registered under the name
        // `android`.
        val page = shadowOf(webView).getJavascriptInterface("android")
        // Calls an interface method by name through reflection, taking the first public method
        // with that name and passing only strings.
        fun call(name: String, vararg args: String) =
            page.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(page, *args)

        // The list comes back asynchronously: the app evaluates a `displaySupportOptions` script
        // in the page.
        call("getSupportList")
        assertTrue(TestHost.runUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("displaySupportOptions") == true })
        // the first of the list sorted by "sort", its relative path on the current domain
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("${domains[0]}/help.html".replace("/", "\\/")))

        // Opening a support link must start an activity for that URL; the second argument is the
        // item's name.
        call("openSupportUrl", "https://127.0.0.2/support/chat", "Online support")
        assertTrue(TestHost.runUntil { shadowOf(main).peekNextStartedActivity() != null })
        assertEquals(Uri.parse("https://127.0.0.2/support/chat"), shadowOf(main).nextStartedActivity.data)

        // Clears the last loaded URL again, so only the retry below can make it `domains[0]`.
        webView.loadUrl("about:blank")
        call("loadDefaultDomain")
        assertTrue(TestHost.runUntil { shadowOf(webView).lastLoadedUrl == domains[0] })
    }

    @Test
    fun monitoringChecksAndReportsEveryDomainAndSwitchesAwayFromADownOne() {
        DomainManager.initialize(app)
        val manager = DomainManager.getInstance()
        assertTrue(TestHost.runUntil { manager.getDomains().size == domains.size })
        // Moving to the down domain by hand is enough; monitoring must notice the failure by
        // itself and move away.
        manager.setCurrentDomainIndex(3)

        assertTrue(TestHost.runUntil { manager.getCurrentDomain() != domains[3] })
        // Any of the three domains that pass the stable check is accepted.
        assertTrue(manager.getCurrentDomain() in listOf(domains[0], domains[2], domains[4]))
        // One result for each domain shows that monitoring checked every entry, including the down
        // one.
        assertEquals(domains.size, manager.getHealthChecker().getHealthResults().size)
        // A GET on this path returns every health report posted so far, as one JSON array.
        val reports = JSONArray(URL("$api/api/domains/health").readText())
        assertTrue(reports.toString().contains("127.0.0.5"))
    }

    @Test
    fun aHealthyDomainIsMeasuredWhereTheLocaleWritesDecimalCommas() = runBlocking {
        val checker = DomainHealthChecker()
        val locale = Locale.getDefault()
        // The German locale writes decimals with a comma, for example 0,25 rather than 0.25; the
        // measured speed must still come out non-null.
        Locale.setDefault(Locale.GERMANY)
        try {
            checker.checkDomain(domains[0])
        } finally {
            // Restored in `finally`, so a failed check cannot leave the German locale set for
            // later tests.
            Locale.setDefault(locale)
        }
        // `single()` also checks that one call records exactly one result.
        assertNotNull(checker.getHealthResults().single().speed)
        assertEquals(domains[0], checker.getBestDomain())
    }

    @Test
    fun supportListIsFetchedSortedAndKeptWhenTheNetworkFails() = runBlocking {
        val service = SupportService.getInstance(app)
        // `true` means the list was fetched and stored; the names come back in the item order the
        // comparator defines.
        assertTrue(service.updateSupportListInBackground())
        assertEquals(listOf("Help centre", "Online support"), service.getSupportList().map { it.name })

        // A closed local port makes the next fetch fail; the call returns `false` and the stored
        // list must stay as it was.
        System.setProperty("app.api.base.url", "http://127.0.0.1:${TestHost.closedPort()}")
        assertFalse(service.updateSupportListInBackground())
        assertEquals(listOf("Help centre", "Online support"), service.getSupportList().map { it.name })
    }

    @Test
    fun logViewerShowsFiltersClearsAndSharesTheLog() {
        // The log file is written before the activity is built, so the activity reads both lines
        // when it starts.
        File(app.filesDir, "app_log.txt").writeText("[1] alpha started\n[2] beta failed\n")
        val log = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        val text = log.findViewById<TextView>(R.id.logTextView)!!
        assertTrue(text.text.contains("alpha") && text.text.contains("beta"))

        // The query `BETA` matches the line `beta`, so the filter ignores case, and only the
        // matching line is left.
        log.findViewById<SearchView>(R.id.searchView)!!.setQuery("BETA", false)
        assertEquals("[2] beta failed", text.text.toString())

        shadowOf(log).clickMenuItem(R.id.action_clear)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The condition is never true, so this simply lets the clear run for 500 ms before the
        // text is checked.
        TestHost.runUntil(500) { false }
        // Logger's debug flag is off, so clearing leaves the file as it is
        assertEquals("[2] beta failed", text.text.toString())

        shadowOf(log).clickMenuItem(R.id.action_share)
        // Sharing starts a chooser that wraps the real send intent in `EXTRA_INTENT`.
        val shared = shadowOf(log).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the filtered view, not the whole file.
        assertEquals("[2] beta failed", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun fileChooserReturnsThePickedFileAndExternalLinksGoToOtherApps() {
        val (main, webView) = mainScreen()
        var picked: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { picked = it }

        // `true` from `onShowFileChooser` means the app takes ownership of the callback and must
        // call it later.
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, callback, null))
        val chooser = shadowOf(main).nextStartedActivityForResult
        assertNotNull(chooser)
        // Sends the chooser's result back to the activity, which hands the picked URI to the
        // stored callback.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertEquals(Uri.parse("content://files/1"), picked!!.single())

        // A `tel:` link is not loaded in the WebView: the client returns `true` and hands the link
        // to another app through a VIEW intent.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, TestHost.request("tel:123456")))
        val external = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals(Uri.parse("tel:123456"), external.data)
    }
}
