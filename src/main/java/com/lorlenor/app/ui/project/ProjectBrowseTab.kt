/*
 * Lists the project browse tabs, each carrying a Chinese label string.
 */
package com.lorlenor.app.ui.project

enum class ProjectBrowseTab(val label: String) {
    All("全部"),
    Progress("进度"),
    Audience("适用"),
    ColorFamily("颜色"),
    Style("款式"),
}
