package com.fennolio.global_android

import android.app.Activity
import android.app.Service
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.fennolio.global_android.launcher.AppVersion
import com.fennolio.global_android.launcher.LauncherActivity
import com.fennolio.global_android.launcher.VersionSelector
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * The start (README): starts the backend stand-in (stubs/Backend.java) and points the app at it,
 * then plays the Android host's part for the app under Robolectric. It launches the
 * launcher activity, follows each activity and service that the app starts (exact alarms allowed),
 * runs the main looper while the
 * app works, answers the battery-optimisation request as the system does once the user allows it,
 * prints the app's log and saves a PNG of each screen under target/screens/. The user's one input
 * is "allow" on the permission dialog. Runs for -Dstart.seconds (default 40) of real time;
 * -Dstart.version=ENHANCED saves that version first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private var screens = 0

    @Test
    fun start() {
        ShadowLog.stream = System.out
        TestHost.useBackend()
        val app = RuntimeEnvironment.getApplication()
        ShadowAlarmManager.setCanScheduleExactAlarms(true) // allowed by the user on an earlier start
        System.getProperty("start.version")?.let { VersionSelector.saveSelectedVersion(app, AppVersion.valueOf(it)) }
        var controller: ActivityController<out Activity> = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val end = System.currentTimeMillis() + System.getProperty("start.seconds", "40").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            TestHost.runUntil(100) { false }
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
                screenshot(controller.get())
                it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            shadowOf(app).nextStartedService?.let { service ->
                println("StartApp: started service $service")
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(service.component!!.className) as Class<Service>
                Robolectric.buildService(cls, service).create().startCommand(0, 1)
            }
            val next = shadowOf(app).nextStartedActivity ?: continue
            println("StartApp: started $next")
            if (next.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
                TestHost.allowBatteryExemption()
                controller.pause().resume()
            } else if (next.component?.packageName == app.packageName) {
                screenshot(controller.get())
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                controller = Robolectric.buildActivity(cls, next).setup()
            }
        }
        screenshot(controller.get())
    }

    private fun screenshot(activity: Activity) {
        val view = activity.window.decorView
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/%02d-%s.png".format(++screens, activity.javaClass.simpleName))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("StartApp: screen saved to $file")
    }
}
