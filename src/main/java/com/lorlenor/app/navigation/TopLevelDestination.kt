/*
 * Lists the five bottom-bar tabs, each with its root route, display label and icon; topLevelOf and
 * topLevelRoute convert between routes and these entries.
 */
package com.lorlenor.app.navigation

import com.lorlenor.app.ui.components.PicassoIconKind

enum class TopLevelDestination(
    val route: String,
    val label: String,
    val icon: PicassoIconKind,
) {
    Yarn("yarn", "毛线库", PicassoIconKind.Yarn),
    Pattern("pattern", "图解", PicassoIconKind.Pattern),
    Project("project", "项目", PicassoIconKind.Project),
    Tools("tools", "工具", PicassoIconKind.Tools),
    Me("me", "我的", PicassoIconKind.Me),
}
