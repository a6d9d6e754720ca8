/*
 * Defines the two selectable app variants, each with a user-facing name and description.
 */
package com.fennolio.global_android.launcher

enum class AppVersion(
    val displayName: String,
    val description: String
) {
    STABLE(
        displayName = "穩定版",
        description = "經過長期驗證，運行穩定可靠"
    ),
    ENHANCED(
        displayName = "防劫持版",
        description = "具備完整防劫持功能，更安全但相對複雜"
    )
}
