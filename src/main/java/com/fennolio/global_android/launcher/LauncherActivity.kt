/*
 * Routes the app start to one of two splash screens by the version VersionSelector has saved,
 * STABLE to the stable package's SplashActivity and ENHANCED to the root package's, then finishes
 * so this activity is not kept in the back stack.
 */
package com.fennolio.global_android.launcher

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fennolio.global_android.util.Logger

/**
 * 啟動入口：打開已保存版本的啟動頁
 */
class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val version = VersionSelector.getSelectedVersion(this)
        Logger.log("🚀 啟動版本: ${version.displayName}")
        val splash = when (version) {
            AppVersion.STABLE -> com.fennolio.global_android.stable.SplashActivity::class.java
            AppVersion.ENHANCED -> com.fennolio.global_android.SplashActivity::class.java
        }
        startActivity(Intent(this, splash))
        finish()
    }
}
