/*
 * Tests the background domain checks: the enhanced splash starting the check service and the
 * periodic work, the worker's retry-then-succeed path, and the service switching away from a down
 * domain. setUp grants the battery exemption and exact alarms, so these checks run as they would
 * once the user has allowed them.
 */
package com.fennolio.global_android.service

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fennolio.global_android.SplashActivity
import com.fennolio.global_android.TestHost
import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.DomainCheckWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** DomainCheckService and DomainCheckWorker, started by the enhanced splash. */
@RunWith(RobolectricTestRunner::class)
class BackgroundChecksTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /** healthy, hijacked by a redirect, foreign content, down, a copy of the site that its backend does not verify */
    private lateinit var domains: List<String>

    @Before
    fun setUp() {
        // Singletons must be cleared before anything touches the manager, or a previous test's
        // instance is reused.
        TestHost.resetSingletons()
        domains = TestHost.domains(TestHost.useBackend())
        TestHost.allowBatteryExemption()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @After
    fun tearDown() {
        TestHost.reset()
    }

    /**
     * Enqueues the request and polls the main looper until the work ends or has run once and gone
     * back to ENQUEUED. That second state is how a worker's retry shows up, since a retry never
     * finishes. The runUntil timeout is 60 s.
     */
    private fun run(request: OneTimeWorkRequest): WorkInfo {
        val work = WorkManager.getInstance(app)
        work.enqueue(request)
        var info: WorkInfo? = null
        assertTrue(TestHost.runUntil {
            info = work.getWorkInfoById(request.id).get()
            info!!.state.isFinished || (info!!.state == WorkInfo.State.ENQUEUED && info!!.runAttemptCount > 0)
        })
        return info!!
    }

    @Test
    fun enhancedSplashStartsTheServiceAndSchedulesThePeriodicCheck() {
        // the service uses no alarms, so it starts without exact-alarm access too
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        Robolectric.buildActivity(SplashActivity::class.java).setup()

        assertTrue(TestHost.runUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null })
        assertEquals(DomainCheckService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("domain_check_work").get()
        assertEquals(1, periodic.size)
    }

    @Test
    fun workerChecksEveryDomainAndRetriesWhileTheManagerIsNotReady() {
        // Nothing has initialised the manager yet, so the worker asks for a retry: one attempt,
        // and the work is still enqueued.
        val early = run(OneTimeWorkRequest.from(DomainCheckWorker::class.java))
        assertEquals(WorkInfo.State.ENQUEUED, early.state)
        assertEquals(1, early.runAttemptCount)

        DomainManager.initialize(app)
        DomainManager.getInstance().healthChecker.updateDomains(domains)
        val ready = run(OneTimeWorkRequest.from(DomainCheckWorker::class.java))
        assertEquals(WorkInfo.State.SUCCEEDED, ready.state)
        // One health result per domain means the worker checked all five domains, including ones
        // the bootstrap never listed.
        assertEquals(domains.size, DomainManager.getInstance().healthChecker.getHealthResults().size)
        assertEquals(domains[0], DomainManager.getInstance().healthChecker.getBestValidDomain())
    }

    @Test
    fun serviceShowsItsNotificationAndSwitchesAwayFromADownCurrentDomain() {
        DomainManager.initialize(app)
        val manager = DomainManager.getInstance()
        // The down domain comes first, so it becomes current. Only the service's own check can
        // move it to domains[0].
        manager.updateDomainsFromBootstrap(listOf(domains[3], domains[0]))

        val service = Robolectric.buildService(DomainCheckService::class.java).create().startCommand(0, 1)

        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertTrue(TestHost.runUntil { manager.getCurrentDomain() == domains[0] })
        // Destroying the service ends its checks, so they do not run on into the next test.
        service.destroy()
    }
}
