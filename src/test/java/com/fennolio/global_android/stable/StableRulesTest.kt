package com.fennolio.global_android.stable

import android.content.Context
import com.fennolio.global_android.TestHost
import com.fennolio.global_android.stable.domain.DomainManager
import com.fennolio.global_android.stable.support.SupportItem
import com.fennolio.global_android.stable.support.SupportItemComparator
import com.fennolio.global_android.stable.web.WebViewErrorHandler
import com.fennolio.global_android.stable.web.WebViewManager
import org.junit.After
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the stable jobs rest on; nothing here reaches a working backend. */
@RunWith(RobolectricTestRunner::class)
class StableRulesTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own closed-port URL.
     */
    private val nowhere = "http://127.0.0.1:${TestHost.closedPort()}"

    @Before
    fun setUp() {
        TestHost.resetSingletons()
        System.setProperty("app.api.base.url", nowhere)
        System.setProperty("app.default.domain", "https://a.test")
    }

    @After
    fun tearDown() {
        TestHost.reset()
    }

    /**
     * The timestamp is now minus `ageMillis`, so an age of 0 marks a fresh cache. `commit` writes
     * synchronously, so the values exist before `DomainManager.initialize` reads them.
     */
    private fun cache(domains: String, ageMillis: Long) {
        app.getSharedPreferences("domain_prefs", Context.MODE_PRIVATE).edit()
            .putString("domain_cache", domains)
            .putLong("domain_cache_timestamp", System.currentTimeMillis() - ageMillis).commit()
    }

    @Test
    fun errorDescriptionsMapToTheirTypesInBranchOrder() {
        val handler = WebViewManager.getInstance().errorHandler
        val parse = WebViewErrorHandler::class.java.getDeclaredMethod("parseError", String::class.java).apply { isAccessible = true }
        // Returns the `ErrorType` that `parseError` gives for a description; a null description is
        // passed through as it is.
        fun type(description: String?) = parse.invoke(handler, description)

        assertEquals(WebViewErrorHandler.ErrorType.ConnectionReset, type("net::ERR_CONNECTION_RESET"))
        assertEquals(WebViewErrorHandler.ErrorType.SSL, type("net::ERR_SSL_PROTOCOL_ERROR"))
        assertEquals(WebViewErrorHandler.ErrorType.NetworkError, type("net::ERR_TIMED_OUT"))
        assertEquals(WebViewErrorHandler.ErrorType.DnsError, type("net::ERR_NAME_NOT_RESOLVED"))
        assertEquals(WebViewErrorHandler.ErrorType.EmptyResponse, type("net::ERR_EMPTY_RESPONSE"))
        // A null description falls through every branch to `Other("Unknown error")`.
        assertEquals(WebViewErrorHandler.ErrorType.Other("Unknown error"), type(null))
    }

    @Test
    fun fiveCountedApiErrorsOnAHostStartADomainSwitchAndResetItsCount() {
        DomainManager.initialize(app)
        val handler = WebViewManager.getInstance().errorHandler
        val errors = WebViewErrorHandler::class.java.getDeclaredField("apiErrorMap").apply { isAccessible = true }
            .get(handler) as Map<*, *>
        // The `false` marks a request that is not a main-frame load, which the handler counts per
        // host as an API error.
        val apiCall = TestHost.request("https://a.test/api/user", false)
        // Reads the error count from the entry for host `a.test`; the result is null when the host
        // has no entry.
        fun consecutive() = errors["a.test"]?.let { it.javaClass.getMethod("getConsecutiveErrors").apply { isAccessible = true }.invoke(it) }

        handler.handleError(apiCall, null, "net::ERR_CONNECTION_TIMED_OUT") // timeouts are not counted
        assertNull(consecutive())
        // Four empty responses leave the count at 4, one below the threshold.
        repeat(4) { handler.handleError(apiCall, null, "net::ERR_EMPTY_RESPONSE") }
        assertEquals(4, consecutive())
        handler.handleError(apiCall, null, "net::ERR_EMPTY_RESPONSE")
        // The fifth error reaches the threshold, starts a switch and removes the host's entry, so
        // no count is left.
        assertNull(consecutive())
    }

    @Test
    fun nextDomainWrapsAroundAndAnUnknownDomainRestartsAtTheFirst() {
        cache("https://b.test,https://c.test,https://d.test", 0)
        DomainManager.initialize(app)
        val manager = DomainManager.getInstance()
        // the default domain stays in front of the cached ones
        assertEquals(listOf("https://a.test", "https://b.test", "https://c.test", "https://d.test"), manager.getDomains())

        assertEquals("https://c.test", manager.getNextDomain("https://b.test"))
        // From the last entry, `d.test`, the next domain wraps around to the first.
        assertEquals("https://a.test", manager.getNextDomain("https://d.test"))
        // A domain that is not in the list restarts at index 0.
        assertEquals("https://a.test", manager.getNextDomain("https://gone.test"))
    }

    @Test
    fun aFailedFetchTakesTheCachedListAndKeepsTheCurrentDomain() = runBlocking {
        cache("https://b.test,https://c.test", 0)
        DomainManager.initialize(app)
        val manager = DomainManager.getInstance()
        manager.switchToDomain("https://c.test")
        // The cache is rewritten after `initialize`, so the failed forced update can only have
        // taken its list from this newer cache.
        cache("https://c.test,https://d.test", 0)

        // the backend does not answer
        manager.forceUpdateDomainList()
        // The list is taken as cached, without the default `a.test` in front, unlike at
        // `initialize`.
        assertEquals(listOf("https://c.test", "https://d.test"), manager.getDomains())
        // `c.test` is still in the new list, so it stays current.
        assertEquals("https://c.test", manager.getCurrentDomain())
    }

    @Test
    fun aCreatedWebViewOutlivesAGarbageCollectionBeforeItIsAttached() {
        val manager = WebViewManager.getInstance()
        assertTrue(manager.initializeWebView(app))
        // Several collections with pauses give a weakly held WebView every chance to be cleared
        // before the check below.
        repeat(3) { System.gc(); Thread.sleep(50) }

        assertNotNull(manager.webView?.get())
    }

    @Test
    fun aDomainCacheOlderThanADayIsNotUsed() {
        // 25 hours is one hour past the one-day limit, so the cache counts as stale.
        cache("https://b.test", 25 * 60 * 60 * 1000L)
        DomainManager.initialize(app)
        // The condition is never true, so this simply lets the failed fetch run for 1000 ms before
        // the list is read.
        TestHost.runUntil(1000) { false }

        assertEquals(listOf("https://a.test"), DomainManager.getInstance().getDomains())
    }

    @Test
    fun supportLinksResolveByTypeAndSortBySortValue() {
        val full = SupportItem("1", "chat", 1, "https://x.test/chat", "/ignored", 3)
        val relative = SupportItem("2", "help", 2, "", "/help.html", 1)
        val unknown = SupportItem("3", "other", 9, "https://x.test/other", "/p", 2)

        // Type 1 uses the full URL and ignores the relative path.
        assertEquals("https://x.test/chat", full.getActualUrl("https://site.test"))
        assertEquals("https://site.test/help.html", relative.getActualUrl("https://site.test"))
        // With no site given, the relative path comes back unchanged.
        assertEquals("/help.html", relative.getActualUrl())
        assertEquals("https://x.test/other", unknown.getActualUrl("https://site.test"))
        // The comparator sorts by the last value, ascending: help (1), other (2), chat (3).
        assertEquals(listOf("help", "other", "chat"), listOf(full, relative, unknown).sortedWith(SupportItemComparator<SupportItem>()).map { it.name })
    }
}
