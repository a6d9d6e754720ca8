/*
 * Process-wide Application: onCreate stores this instance for App.getInstance(), which throws if
 * read before that assignment, then initializes Logger and PermissionManager; WorkManager gets a
 * default configuration.
 */
package com.fennolio.global_android

import android.app.Application
import androidx.work.Configuration
import com.fennolio.global_android.util.Logger
import com.fennolio.global_android.util.PermissionManager

class App : Application(), Configuration.Provider {

    companion object {
        private lateinit var instance: App

        fun getInstance(): App = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Logger.initialize(this)
        PermissionManager.getInstance().initialize(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
