/*
 * Holds the preference keys VersionSelector reads and writes for the launch-time version choice.
 */
package com.fennolio.global_android.launcher

/**
 * 版本配置管理
 */
object VersionConfig {
    const val PREF_VERSION_SELECTED = "version_selected"
    const val PREF_VERSION_TYPE = "version_type"
    const val PREF_FIRST_LAUNCH = "first_launch"
}
