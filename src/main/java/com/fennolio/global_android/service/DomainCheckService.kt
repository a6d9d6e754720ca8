/*
 * Runs a foreground service that probes the current domain from DomainManager through ApiService
 * every five minutes and switches to the next domain when the probe reports it unavailable.
 * onCreate creates the notification channel, takes a partial wake lock and posts the foreground
 * notification before fetching the DomainManager singleton. onStartCommand then starts the loop
 * once, guarded by isChecking. The loop runs in serviceScope on the Default dispatcher until
 * onDestroy clears the flag, cancels the scope and releases the wake lock. The companion's
 * startService launches it with startForegroundService or startService depending on the API level.
 */
package com.fennolio.global_android.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.fennolio.global_android.R
import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DomainCheckService : Service() {
    /**
     * Held for at most ten minutes from onCreate, so later checks run without it. onDestroy
     * releases it if it is still held.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * The Job parents every coroutine launched here, so cancelling the scope in onDestroy stops
     * the health-check loop.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + Job())
    /**
     * Set just before the loop is launched and cleared only in onDestroy, so repeated start
     * commands do not launch a second loop.
     */
    private val isChecking = AtomicBoolean(false)
    /**
     * Assigned at the end of setupService, before onStartCommand can start the loop that reads it.
     */
    private lateinit var domainManager: DomainManager

    override fun onCreate() {
        super.onCreate()
        setupService()
    }

    private fun setupService() {
        // The channel must exist before startForeground on API 26+, because the notification
        // refers to it by id.
        createNotificationChannel()
        acquireWakeLock()
        // This promotes the service right after startForegroundService. Id 1 identifies the
        // ongoing notification.
        startForeground(1, createNotification())
        domainManager = DomainManager.getInstance()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.log("域名检查服务启动")
        if (!isChecking.get()) {
            startHealthCheck()
        }
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // runs again with isChecking false.
        return START_STICKY
    }

    private fun startHealthCheck() {
        isChecking.set(true)
        serviceScope.launch {
            while (isActive) {
                try {
                    Logger.log("前台服務執行健康檢查")

                    // When the domain is null, the probe is skipped, but the loop still waits the
                    // full five minutes.
                    val currentDomain = domainManager.getCurrentDomain()
                    if (currentDomain != null) {
                        // A new ApiService instance is created on every pass.
                        val isAvailable = ApiService().checkUrlAvailability(currentDomain)
                        if (!isAvailable) {
                            Logger.log("當前域名不可用: $currentDomain")
                            domainManager.switchToNextDomain()
                        }
                    }

                    // 5分鐘檢查一次
                    delay(300000)

                } catch (e: Exception) {
                    Logger.log("健康檢查失敗: ${e.message}")
                    // After a failure the next attempt comes 2000 ms later instead of 300000 ms.
                    delay(2000) // 錯誤時延遲2秒
                }
            }
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions the builder's priority
        // applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "domain_health_check",
                getString(R.string.domain_check_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.domain_check_channel_description)
                enableLights(false)
                enableVibration(false)
            }

            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
        }
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, "domain_health_check")
            .setContentTitle(getString(R.string.domain_check_title))
            .setContentText(getString(R.string.domain_check_text))
            .setSmallIcon(R.drawable.ic_sync)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun acquireWakeLock() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "DomainCheck:WakeLock"
        ).apply {
            setReferenceCounted(false)
            // 10*60*1000 = 600000 ms timeout. With reference counting off, one release frees the
            // lock however often it was acquired.
            acquire(10*60*1000L /*10分鐘*/)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isChecking.set(false)
        serviceScope.cancel()
        wakeLock?.let {
            // Released only if still held, because the ten-minute timeout may already have dropped
            // it.
            if (it.isHeld) {
                it.release()
            }
        }
    }

    companion object {
        fun startService(context: Context) {
            // canScheduleExactAlarms exists only from API 31, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // On Android 12+ without exact-alarm access this opens the settings screen. The
                // service uses no alarms, so it is started all the same.
                if (!alarmManager.canScheduleExactAlarms()) {
                    val intent = Intent().apply {
                        action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                    }
                    context.startActivity(intent)
                }
            }

            val intent = Intent(context, DomainCheckService::class.java)
            // On API 26+ the service must call startForeground shortly after this, which
            // setupService does from onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
