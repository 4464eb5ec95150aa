/*
 * Defines the route patterns for the navigation graph as string constants with `{}` placeholders,
 * most paired with a builder that fills those placeholders for a concrete destination. The
 * functions after the object classify any route string. isTopLevelRoute matches exact tab roots,
 * keepsBottomBar decides bottom-bar visibility by path prefix, topLevelOf maps a route to its
 * owning TopLevelDestination, and topLevelRoute maps a tab back to its root. These classifiers
 * rely on the literal prefixes used here, so renaming a path segment must be mirrored in them.
 */
package com.lorlenor.app.navigation

import android.net.Uri

/**
 * All navigation route strings in one place.
 */
object Routes {
    const val ME = "me"

    // Tab-level entries
    const val YARN = "yarn"
    const val PATTERN = "pattern"
    const val PROJECT = "project"

    const val TOOLS = "tools"
    const val SCAN = "scan"

    const val YARN_DETAIL = "yarn/detail/{id}"
    /**
     * yarnEdit always emits all four declared query keys, so the pattern's arguments are present
     * even when empty.
     */
    const val YARN_EDIT = "yarn/edit?id={id}&barcode={barcode}&mode={mode}&fromYarn={fromYarn}"
    fun yarnDetail(id: String) = "yarn/detail/$id"
    fun yarnEdit(id: String? = null, barcode: String? = null, mode: String? = null, fromYarn: String? = null): String {
        // Null arguments become empty values rather than being left out: yarnEdit(barcode = "123")
        // gives "yarn/edit?id=&barcode=123&mode=&fromYarn=". Values are inserted as given, and
        // only stitchAdd encodes its argument.
        val q = "id=${id ?: ""}&barcode=${barcode ?: ""}&mode=${mode ?: ""}&fromYarn=${fromYarn ?: ""}"
        return "yarn/edit?$q"
    }

    const val YARN_XIANYU = "yarn/xianyu/{id}"
    fun yarnXianyu(id: String) = "yarn/xianyu/$id"

    const val PATTERN_EDIT = "pattern/edit?id={id}"
    const val PATTERN_DETAIL = "pattern/detail/{id}"
    fun patternDetail(id: String) = "pattern/detail/$id"
    fun patternEdit(id: String? = null): String {
        val q = "id=${id ?: ""}"
        return "pattern/edit?$q"
    }

    const val PATTERN_READER = "pattern/reader/{id}?projectId={projectId}&page={page}&crop={crop}"
    fun patternReader(id: String, projectId: String? = null, page: Int? = null, crop: Boolean = false): String {
        // A null page becomes an empty value, and crop is "1" when true and empty when false:
        // patternReader("p1", page = 3) gives "pattern/reader/p1?projectId=&page=3&crop=".
        val q = "projectId=${projectId ?: ""}&page=${page?.toString() ?: ""}&crop=${if (crop) "1" else ""}"
        return "pattern/reader/$id?$q"
    }

    const val PATTERN_IMPORT = "pattern/import"

    const val PATTERN_SUMMARY = "pattern/summary/{id}"
    fun patternSummary(id: String) = "pattern/summary/$id"

    const val PATTERN_MATCH = "pattern/match/{id}"
    fun patternMatch(id: String) = "pattern/match/$id"

    // Project pages. Args are nullable query params; several yarn ids
    // are passed comma-joined, blank ones dropped.
    const val PROJECT_CREATE =
        "project/create?patternId={patternId}&yarnId={yarnId}&yarnIds={yarnIds}"
    fun projectCreate(
        patternId: String? = null,
        yarnId: String? = null,
        yarnIds: Collection<String>? = null
    ): String {
        // Blank ids are removed before joining, and duplicates are kept: listOf("a", " ", "b")
        // gives "a,b". A null collection and an all-blank one both give an empty yarnIds value.
        val joinedYarns = yarnIds?.filter { it.isNotBlank() }.orEmpty().joinToString(",")
        return "project/create?patternId=${patternId ?: ""}&yarnId=${yarnId ?: ""}" +
            "&yarnIds=$joinedYarns"
    }

    const val PROJECT_DETAIL = "project/detail/{id}"
    fun projectDetail(id: String) = "project/detail/$id"

    const val PROJECT_TIMELINE = "project/timeline/{id}"
    fun projectTimeline(id: String) = "project/timeline/$id"

    const val PROJECT_ADJUST = "project/adjust/{id}"
    fun projectAdjust(id: String) = "project/adjust/$id"

    const val PROJECT_XHS = "project/xhs/{id}"
    fun projectXhs(id: String) = "project/xhs/$id"

    /**
     * The brand list sits under tools/, while BRAND_DETAIL uses its own brand/ prefix, which the
     * classifiers below handle separately.
     */
    const val BRAND_LIST = "tools/brands"
    const val BRAND_DETAIL = "brand/detail/{id}"
    fun brandDetail(id: String) = "brand/detail/$id"

    const val YARNLIB_PRODUCT = "tools/yarnlib/{vendorId}/{productId}"
    fun yarnLibProduct(vendorId: String, productId: String) = "tools/yarnlib/$vendorId/$productId"

    const val STITCH_LIST = "tools/stitches"
    const val STITCH_DETAIL = "tools/stitches/{id}"
    const val STITCH_ADD = "tools/stitches/add?name={name}&editId={editId}"
    fun stitchDetail(id: String) = "tools/stitches/$id"
    /**
     * prefillName goes through Uri.encode so that a free-text name with spaces or reserved
     * characters stays one query value, while editId is inserted as is.
     */
    fun stitchAdd(prefillName: String? = null, editId: String? = null): String =
        "tools/stitches/add?name=${Uri.encode(prefillName ?: "")}&editId=${editId ?: ""}"

    const val TOOLS_BODY       = "tools/body"
    const val TOOLS_KNIT_REPORT    = "tools/knit-report"
    const val TOOLS_YARN_REPORT    = "tools/yarn-report"
    /**
     * Because this sits under me/, keepsBottomBar keeps the bar here and topLevelOf maps it to the
     * Me tab.
     */
    const val PRO_UPGRADE      = "me/pro"
    const val ME_FEEDBACK      = "me/feedback"  // 意见反馈
    const val TOOLS_ROW_COUNTER = "tools/row-counter"

    const val TOOLS_NEEDLE = "tools/needle"
    const val TOOLS_NEW_ARRIVALS = "tools/new-arrivals"
    const val TOOLS_BARCODE = "tools/barcode"
    const val TOOLS_CLOUD = "tools/cloud"
    const val ME_BACKUP = "me/backup"
    const val TOOLS_EASE = "tools/ease"
    const val TOOLS_CHART = "tools/chart"
    const val TOOLS_NEEDLE_INVENTORY = "tools/needle-inventory"
    const val TOOLS_COLORWORK = "tools/colorwork"
    const val TOOLS_COLORWORK_EDITOR = "tools/colorwork-editor"
    const val TOOLS_MOTIF_LIBRARY = "tools/motif-library"
    const val TOOLS_MOTIF_DETAIL = "tools/motif-library/{id}"
    fun motifDetail(id: String) = "tools/motif-library/$id"

    const val ME_ABOUT = "me/about"
    const val ME_ABOUT_DOC = "me/about/{doc}"
    fun aboutDoc(doc: String) = "me/about/$doc"
}

/**
 * This uses whole-string equality, so "yarn/detail/1" or a root carrying a query is not counted as
 * top-level.
 */
fun isTopLevelRoute(route: String?): Boolean =
    route == Routes.YARN || route == Routes.PATTERN || route == Routes.PROJECT ||
        route == Routes.TOOLS || route == Routes.ME

// The bottom bar stays on tab roots, yarn detail and everything under tools/, me/ and brand/.
fun keepsBottomBar(route: String?): Boolean {
    if (route.isNullOrBlank()) return false
    if (isTopLevelRoute(route)) return true
    // This is checked on the raw route. Other yarn/ pages such as yarn/edit fall through and hide
    // the bar, because the remaining checks cover only tools/, me/ and brand/.
    if (route.startsWith("yarn/detail/")) return true
    // Only the part before the first '?' is tested, so query values cannot affect the prefix
    // match.
    val path = route.substringBefore('?')
    return path.startsWith("tools/") || path.startsWith("me/") || path.startsWith("brand/")
}

// Maps any route to the tab it belongs to; brand pages count as tools.
fun topLevelOf(route: String?): TopLevelDestination? {
    if (route.isNullOrBlank()) return null
    val path = route.substringBefore('?')
    return when {
        // The query is dropped first, so "yarn/edit?id=5" reduces to "yarn/edit" and maps to Yarn.
        path == Routes.YARN || path.startsWith("yarn/") -> TopLevelDestination.Yarn
        path == Routes.PATTERN || path.startsWith("pattern/") -> TopLevelDestination.Pattern
        path == Routes.PROJECT || path.startsWith("project/") -> TopLevelDestination.Project
        // Brand pages count as Tools, so "brand/detail/7" maps to the Tools tab.
        path == Routes.TOOLS || path.startsWith("tools/") || path.startsWith("brand/") -> TopLevelDestination.Tools
        path == Routes.ME || path.startsWith("me/") -> TopLevelDestination.Me
        else -> null
    }
}

/**
 * The when is exhaustive over the enum, so adding a destination forces a new branch here. Each
 * branch returns a Routes constant equal to that entry's own route value.
 */
fun TopLevelDestination.topLevelRoute(): String = when (this) {
    TopLevelDestination.Yarn -> Routes.YARN
    TopLevelDestination.Pattern -> Routes.PATTERN
    TopLevelDestination.Project -> Routes.PROJECT
    TopLevelDestination.Tools -> Routes.TOOLS
    TopLevelDestination.Me -> Routes.ME
}
