/*
 * Describes one support line and works out its link from linkType.
 */
package com.fennolio.global_android.stable.support

data class SupportItem(
    val id: String,
    val name: String,
    val linkType: Int,
    val linkUrl: String,
    val htmlPath: String,
    val sort: Int
) {
    /**
     * 获取实际的客服链接URL
     */
    fun getActualUrl(baseUrl: String = ""): String {
        // Type 2 joins the strings with no separator, so base "x" and path "/y" give "x/y". An
        // empty base gives the path alone.
        return when (linkType) {
            1 -> linkUrl // 完整URL
            2 -> {// 相对路径，需要拼接baseUrl
                if (baseUrl.isNotEmpty()) {
                    "$baseUrl$htmlPath"
                } else {
                    htmlPath
                }
            }

            else -> linkUrl // 未知类型，使用原始linkUrl
        }
    }
}
