/*
 * Browses and shows stitches drawn from two sources: the built-in catalog and user-made entries
 * read from a store injected with Koin. The list screen joins both, narrows them by a category
 * chip and an optional search query, and opens the detail screen for the tapped id. The detail
 * screen looks the id up in the catalog first, then in the store, and offers to edit a custom
 * entry or copy a built-in one into the add route. Both screens read a stitch's aliases by
 * position: the first is the abbreviation, the second the English name, and any later ones are
 * extra aliases.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.platform.LocalPathImage
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.app.ui.components.PicassoIcon
import com.lorlenor.app.ui.components.PicassoIconKind
import com.lorlenor.app.ui.components.PicassoSectionTitle
import com.lorlenor.shared.domain.model.BuiltinStitchCatalog
import com.lorlenor.shared.domain.model.CustomStitchStore
import com.lorlenor.shared.domain.model.StitchInfo

import org.koin.compose.koinInject

/**
 * Takes the first alias as the abbreviation and returns an empty string when there are no aliases,
 * so callers test isNotBlank rather than null.
 */
private fun StitchInfo.abbr(): String = aliases.getOrNull(0) ?: ""

/**
 * Takes the second alias as the English full name and returns an empty string when fewer than two
 * aliases exist.
 */
private fun StitchInfo.englishName(): String = aliases.getOrNull(1) ?: ""

/** 列表/详情用：英文全称 + 中文名（统计符号在副行单独显示） */
private fun StitchInfo.bilingualTitle(): String {
    val en = englishName()
    // For example, English "Single crochet" with nameZh "短针" gives "Single crochet 短针", while a
    // blank English name leaves only nameZh.
    return if (en.isNotBlank()) "$en $nameZh" else nameZh
}

/** aliases[2..] 为其余别名；排除空白项及与简称、英文全称重复项 */
private fun StitchInfo.extraAliases(): List<String> =
    aliases.drop(2).filter { s ->
        s.isNotBlank() &&
            !s.equals(abbr(), ignoreCase = true) &&
            !s.equals(englishName(), ignoreCase = true)
    }

@Composable
fun StitchListScreen(navController: NavHostController) {
    // Custom stitches come from the injected store, and each is converted to StitchInfo so both
    // sources can be filtered and rendered by the same code.
    val customStore: CustomStitchStore = koinInject()

    // A null filter means no category restriction; it matches the "全部" chip built from the null
    // entry in categories.
    val categoryFilter = remember { mutableStateOf<String?>(null) }
    val showSearch = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }

    // The store is read in the composable body, so the custom list is rebuilt on every
    // recomposition.
    val customInfos = customStore.list().map { it.toStitchInfo() }
    val myCat = "我的针法"
    // The chip list is remembered by the custom count only, so the "我的针法" chip appears once at
    // least one custom stitch exists and is recomputed only when that count changes.
    val categories: List<String?> = remember(customInfos.size) {
        buildList {
            add(null)
            addAll(BuiltinStitchCatalog.categories())
            if (customInfos.isNotEmpty()) add(myCat)
        }
    }

    // Recomputed when the category, the query or the custom list changes. A named built-in
    // category filters the combined list, so custom stitches that share that category also appear,
    // while "我的针法" shows custom stitches only.
    val stitches = remember(categoryFilter.value, query.value, customInfos) {
        val byCategory = when (val f = categoryFilter.value) {
            null -> BuiltinStitchCatalog.ALL + customInfos
            myCat -> customInfos
            else -> (BuiltinStitchCatalog.ALL + customInfos).filter { it.category == f }
        }
        // The query is trimmed, so a blank query applies no text filter. Otherwise a stitch
        // matches when nameZh, any alias or the summary contains it, ignoring case; for example "
        // sc " becomes "sc" and matches a stitch whose abbreviation is "SC".
        val q = query.value.trim()
        if (q.isEmpty()) byCategory
        else byCategory.filter { stitch ->
            stitch.nameZh.contains(q, ignoreCase = true) ||
                stitch.aliases.any { it.contains(q, ignoreCase = true) } ||
                stitch.summary.contains(q, ignoreCase = true)
        }
    }

    Scaffold(
        topBar = {
            CompactSubTopBar(
                title = "针法大全",
                onBack = { navController.popBackStack() },
                actions = {
                    IconButton(onClick = { showSearch.value = !showSearch.value }) {
                        // The icon stays in the primary colour while the field is open or a query
                        // is still set. Hiding the field does not clear the query, so this tint is
                        // the only sign that a text filter is active.
                        Icon(
                            Icons.Outlined.Search,
                            contentDescription = "搜索",
                            modifier = Modifier.size(22.dp),
                            tint = if (showSearch.value || query.value.isNotBlank()) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                        )
                    }
                    IconButton(onClick = { navController.navigate(Routes.stitchAdd()) }) {
                        // Opens the add route with no arguments, so the form starts empty.
                        Icon(
                            Icons.Default.Add,
                            contentDescription = "新增",
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // The search field, count and chips form the first lazy item, so they scroll away
            // together with the rows.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (showSearch.value) {
                        OutlinedTextField(
                            value = query.value,
                            onValueChange = { query.value = it },
                            label = { Text("搜索") },
                            placeholder = { Text("名称、简称或别名") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        )
                    }
                    // The count is the size of the filtered list, so it changes with both the chip
                    // and the query.
                    Text(
                        text = "CYC 标准符号 + 我的针法·共 ${stitches.size} 项",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        modifier = Modifier.padding(
                            top = if (showSearch.value) 0.dp else 8.dp,
                            bottom = 2.dp,
                        ),
                    )
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A chip is selected when its value equals the current filter; tapping it
                        // sets that value.
                        categories.forEach { cat ->
                            val label = cat ?: "全部"
                            FilterChip(
                                selected = categoryFilter.value == cat,
                                onClick = { categoryFilter.value = cat },
                                label = { Text(label) },
                            )
                        }
                    }
                }
            }
            // Rows are keyed by id, so ids must be unique across built-in and custom stitches,
            // because LazyColumn rejects duplicate keys.
            items(stitches, key = { it.id }) { stitch ->
                StitchListRow(
                    stitch = stitch,
                    onClick = { navController.navigate(Routes.stitchDetail(stitch.id)) },
                )
            }
        }
    }
}

/**
 * Draws one list row. The edit button appears only when onEdit is supplied, and StitchListScreen
 * does not pass it.
 */
@Composable
private fun StitchListRow(
    stitch: StitchInfo,
    onClick: () -> Unit,
    onEdit: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The photo is preferred over the symbol picture. A null or blank result shows a generic
        // stitch icon instead.
        val primary = stitch.imageUrl ?: stitch.symbolUrl
        if (!primary.isNullOrBlank()) {
            // The symbol is passed as a fallback only when the photo is the primary path and the
            // symbol differs from it. For example, imageUrl "a.png" with symbolUrl "s.png" falls
            // back to "s.png", but with imageUrl null the symbol is already the primary path and
            // no fallback is given.
            LocalPathImage(
                path = primary,
                modifier = Modifier.width(44.dp).height(44.dp),
                contentDescription = stitch.nameZh,
                contentScale = ContentScale.Fit,
                fallbackPath = stitch.symbolUrl?.takeIf { stitch.imageUrl != null && it != primary },
            )
        } else {
            PicassoIcon(kind = PicassoIconKind.Stitch, size = 28.dp, contentDescription = null)
        }
        // The text column takes the width that is left, which keeps the optional edit button at
        // the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                text = stitch.bilingualTitle(),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Joins the abbreviation and category with " · " only when both exist. For example,
            // "sc" and "基础" give "sc · 基础", and a missing abbreviation leaves just "基础".
            val sub = buildString {
                stitch.abbr().takeIf { it.isNotBlank() }?.let { append(it) }
                stitch.category?.let {
                    if (isNotEmpty()) append(" · ")
                    append(it)
                }
            }
            // The second line is omitted when neither the abbreviation nor the category is
            // present.
            if (sub.isNotBlank()) {
                Text(
                    text = sub,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (onEdit != null) {
            IconButton(onClick = onEdit, modifier = Modifier.size(36.dp)) {
                Icon(
                    Icons.Default.Edit,
                    contentDescription = "编辑",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StitchDetailScreen(navController: NavHostController, stitchId: String) {
    val customStore: CustomStitchStore = koinInject()

    // The built-in catalog wins over the custom store for the same id; a null result leads to the
    // not-found text below.
    val stitch = BuiltinStitchCatalog.findById(stitchId) ?: customStore.findById(stitchId)?.toStitchInfo()
    // Custom status is taken from the id prefix, not from which lookup found the stitch, so the
    // edit action shows for such ids even when no stitch was found.
    val isCustom = stitchId.startsWith("custom-")
    val uriHandler = LocalUriHandler.current

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stitch?.bilingualTitle() ?: "针法") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            },
            actions = {
                if (isCustom) {
                    IconButton(onClick = { navController.navigate(Routes.stitchAdd(editId = stitchId)) }) {
                        Icon(Icons.Default.Edit, contentDescription = "编辑")
                    }
                } else if (stitch != null) {
                    // A built-in stitch can be copied into the add form, prefilled with its
                    // abbreviation, or with nameZh when the abbreviation is blank.
                    IconButton(onClick = {
                        navController.navigate(
                            Routes.stitchAdd(prefillName = stitch.abbr().ifBlank { stitch.nameZh }),
                        )
                    }) {
                        Icon(Icons.Default.ContentCopy, contentDescription = "作为自定义增加")
                    }
                }
            },
        )
    }) { padding ->
        if (stitch == null) {
            Text("未找到针法", modifier = Modifier.padding(padding).padding(16.dp))
            // Ends the content lambda early so nothing below reads the null stitch.
            return@Scaffold
        }
        Column(
            modifier =
                Modifier.fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(stitch.bilingualTitle(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)

            PicassoSectionTitle("编织符号")
            // Uses the same photo-then-symbol choice and fallback rule as the list row, at a
            // larger size.
            val detailPrimary = stitch.imageUrl ?: stitch.symbolUrl
            if (!detailPrimary.isNullOrBlank()) {
                LocalPathImage(
                    path = detailPrimary,
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    contentDescription = stitch.nameZh,
                    contentScale = ContentScale.Fit,
                    fallbackPath = stitch.symbolUrl?.takeIf { stitch.imageUrl != null && it != detailPrimary },
                )
            }

            PicassoSectionTitle("简称和别名")
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val abbr = stitch.abbr()
                if (abbr.isNotBlank()) {
                    Text(
                        text = "简称：$abbr",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // The placeholder text appears only when there is neither an abbreviation nor any
                // extra alias.
                val extras = stitch.extraAliases()
                if (extras.isEmpty()) {
                    if (abbr.isBlank()) {
                        Text(
                            text = "暂无简称 / 别名",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    // Extra aliases are joined with "、" on one line.
                    Text(
                        text = "别名：${extras.joinToString("、")}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                    )
                }
            }

            PicassoSectionTitle("织法步骤")
            Text(stitch.summary, style = MaterialTheme.typography.bodyLarge)
            if (stitch.stepsZh.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Steps are numbered from 1, so the first entry is shown as "1. …".
                    stitch.stepsZh.forEachIndexed { i, s ->
                        Text(
                            "${i + 1}. $s",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f),
                        )
                    }
                }
            }

            val links =
                stitch.tutorialHint
                    .lines()
                    .map { it.trim() }
                    .filter { it.startsWith("http") }
            // The tutorial heading appears only when at least one link survives the filter.
            if (links.isNotEmpty()) {
                PicassoSectionTitle("教程")
                // Any exception from openUri is caught and discarded, so a link that cannot be
                // opened leaves the screen unchanged.
                links.forEach { url ->
                    Text(
                        url,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.clickable { runCatching { uriHandler.openUri(url) } },
                    )
                }
            }
        }
    }
}
