package com.fennolio.global_android.domain

import android.content.Context
import com.fennolio.global_android.TestHost
import com.fennolio.global_android.domain.DomainHealthChecker.DomainCheckResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The enhanced (anti-hijack) detection against the stand-in, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class EnhancedDomainTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /** healthy, hijacked by a redirect, foreign content, down, a copy of the site that its backend does not verify */
    private lateinit var domains: List<String>
    private lateinit var manager: DomainManager

    @Before
    fun setUp() {
        // Clears instances left by an earlier test before useBackend and initialize run, so the
        // manager reads this test's settings.
        TestHost.resetSingletons()
        domains = TestHost.domains(TestHost.useBackend())
        DomainManager.initialize(app)
        manager = DomainManager.getInstance()
    }

    @After
    fun tearDown() {
        TestHost.reset()
    }

    /**
     * Calls the helper's private analyzeDomainStatus by reflection and keeps only the status. The
     * domain argument is a fixed dummy, so only the check result decides the outcome. Renaming
     * that method or changing its parameters makes this throw NoSuchMethodException.
     */
    private fun analyze(result: DomainCheckResult): DomainStatus {
        val method = DomainDetectionHelper::class.java.getDeclaredMethod("analyzeDomainStatus", String::class.java, DomainCheckResult::class.java)
        method.isAccessible = true
        return (method.invoke(DomainDetectionHelper, "a.test", result) as DomainCheckStatus).status
    }

    @Test
    fun detectionFindsTheHealthyDomainAndCountsHijackedAndBlockedOnes() = runBlocking {
        // The domain the test expects to win is put last, so it can only win by being found, not
        // by coming first. The fifth domain is left out, which is why the four counts add up to 4:
        // one normal, the redirect and foreign-content domains hijacked, the down one blocked.
        val hijackedFirst = listOf(domains[1], domains[2], domains[3], domains[0])

        val result = DomainDetectionHelper.findAvailableDomainWithStats(app, hijackedFirst)

        // The result reports the winner as a bare host, while the checker's best cache entry is
        // domains[0] exactly as it was passed in.
        assertEquals("127.0.0.2", result.bestDomain)
        assertEquals(1, result.normalDomains)
        assertEquals(2, result.hijackedDomains)
        assertEquals(1, result.blockedDomains)
        assertEquals(domains[0], manager.healthChecker.getBestValidDomain())
    }

    @Test
    fun legacyDualVerificationTellsTheSiteFromHijackedAndDownDomains() = runBlocking {
        val checker = manager.healthChecker
        val (healthy, redirect, foreign, down) = domains.map { checker.dualVerificationCheck(app, it) }

        assertTrue(healthy.isAvailable && healthy.hasValidContent)
        assertTrue(redirect.isRedirect && !redirect.isValidCNAME)
        assertEquals(HijackedTarget, redirect.finalUrl)
        assertTrue(foreign.isAvailable && !foreign.hasValidContent)
        assertEquals(0, down.statusCode)
        assertEquals(listOf(DomainStatus.NORMAL, DomainStatus.HIJACKED, DomainStatus.HIJACKED, DomainStatus.BLOCKED),
            listOf(healthy, redirect, foreign, down).map { analyze(it) })
    }

    @Test
    fun statusAnalysisBranchesInOrder() {
        // Status 0 gives BLOCKED even with valid content, so the unreachable case must be tested
        // before content. The later cases cover three ways to be HIJACKED (redirect, failed CNAME
        // on a 404, empty 200); any other failure is BLOCKED.
        assertEquals(DomainStatus.BLOCKED, analyze(DomainCheckResult(statusCode = 0, hasValidContent = true)))
        // valid content wins over a failed CNAME check
        assertEquals(DomainStatus.NORMAL, analyze(DomainCheckResult(true, 200, true, isValidCNAME = false)))
        assertEquals(DomainStatus.HIJACKED, analyze(DomainCheckResult(statusCode = 302, isRedirect = true)))
        assertEquals(DomainStatus.HIJACKED, analyze(DomainCheckResult(statusCode = 404, isValidCNAME = false)))
        assertEquals(DomainStatus.HIJACKED, analyze(DomainCheckResult(true, 200, false)))
        assertEquals(DomainStatus.BLOCKED, analyze(DomainCheckResult(statusCode = 503)))
    }

    @Test
    fun theFastestValidEntryIsBestAndEntriesExpire() {
        val checker = manager.healthChecker
        checker.updateAvailabilityDetailed("a.test", true, 0.5, true, "t")
        checker.updateAvailabilityDetailed("https://b.test", true, 0.2, true, "t")
        checker.updateAvailabilityDetailed("c.test", true, 0.1, false, "t")
        checker.updateAvailability("https://d.test", false, "t")

        assertEquals("https://b.test", checker.getBestValidDomain())
        assertEquals(listOf("https://b.test", "https://a.test"), checker.getAllValidDomains())
        assertTrue(checker.isKnownUnavailable("d.test"))
        assertTrue(checker.getCacheStatus().getValue("https://a.test").contains("速度: 0.5s"))

        // Moves every entry's timestamp to one millisecond past CACHE_EXPIRY_MILLIS. Reads already
        // ignore such entries before cleanExpiredCache removes them.
        @Suppress("UNCHECKED_CAST")
        val cache = DomainHealthChecker::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(checker) as Map<String, Any>
        cache.values.forEach { entry ->
            entry.javaClass.getDeclaredField("timestamp").apply { isAccessible = true }
                .set(entry, System.currentTimeMillis() - DomainHealthChecker.CACHE_EXPIRY_MILLIS - 1)
        }
        assertNull(checker.getBestValidDomain())
        assertFalse(checker.isKnownUnavailable("d.test"))
        assertTrue(checker.hasValidCache().not())
        checker.cleanExpiredCache()
        assertTrue(checker.getCacheStatus().isEmpty())
    }

    @Test
    fun nextDomainSkipsKnownUnavailableOnesAndWrapsAround() {
        // After a bootstrap the first domain is current. getNextDomain moves forward in list
        // order, skips domains known to be unavailable and wraps from the last domain to the
        // first.
        manager.updateDomainsFromBootstrap(listOf("https://a.test", "https://b.test", "https://c.test"))
        assertEquals("https://a.test", manager.getCurrentDomain())

        assertEquals("https://b.test", manager.getNextDomain("https://a.test"))
        manager.healthChecker.updateAvailability("https://b.test", false, "t")
        assertEquals("https://c.test", manager.getNextDomain("https://a.test"))
        assertEquals("https://a.test", manager.getNextDomain("https://c.test"))
        manager.healthChecker.updateAvailability("https://a.test", false, "t")
        manager.healthChecker.updateAvailability("https://c.test", false, "t")
        // every other entry unavailable: the plain sequential next
        assertEquals("https://b.test", manager.getNextDomain("https://a.test"))
    }

    @Test
    fun aFailedFetchTakesTheCachedListAndKeepsTheCurrentDomain() = runBlocking {
        // Resets again because setUp already built a manager on the working API; this one must see
        // the closed port so the list fetch fails.
        TestHost.resetSingletons()
        System.setProperty("app.api.base.url", "http://127.0.0.1:${TestHost.closedPort()}")
        DomainManager.initialize(app)
        val manager = DomainManager.getInstance()
        manager.updateDomainsFromBootstrap(listOf("https://a.test", "https://b.test", "https://c.test"))
        manager.switchToDomain("https://c.test")
        // commit() writes at once, so the cached list is in place before the failed fetch falls
        // back to it. The current domain c.test is also in that list and stays current.
        app.getSharedPreferences("domain_prefs", Context.MODE_PRIVATE).edit().putString("domain_cache", "https://c.test,https://d.test")
            .putLong("domain_cache_timestamp", System.currentTimeMillis()).commit()

        manager.forceUpdateDomainList()
        assertEquals(listOf("https://c.test", "https://d.test"), manager.getDomains())
        assertEquals("https://c.test", manager.getCurrentDomain())
    }

    private companion object {
        const val HijackedTarget = "https://127.0.0.9/landing"
    }
}
