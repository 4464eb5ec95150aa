/*
 * Shows a form that creates a custom stitch or technique entry, or edits an existing one, with an
 * abbreviation, a Chinese name, a summary, imported images and tutorial links. The entry found by
 * editId fills the form. Otherwise prefillName goes to the name or abbreviation field according to
 * its characters. Picked images are copied through AppFileStore on the IO dispatcher, and their
 * absolute paths are appended to state. Saving needs a name or abbreviation, trims the text, drops
 * blank links, then upserts or creates the entry and replaces this screen with its detail route.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.ui.components.PicassoSectionTitle
import com.lorlenor.app.ui.components.ZoomableImage
import com.lorlenor.app.ui.components.rememberMarkedImageAddLaunchers
import com.lorlenor.shared.domain.model.CustomStitchStore
import com.lorlenor.shared.domain.model.PatternResourcesParser
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.currentTimeMillis

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.compose.currentKoinScope

/**
 * 添加或编辑自定义针法/技巧（名称 + 多图 + 教程外链）。
 *
 * @param editId 非空时表示编辑已有自定义条目
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StitchAddScreen(
    navController: NavHostController,
    prefillName: String = "",
    editId: String = "",
) {
    // Both stores are looked up in the current Koin scope once per scope, so recomposition does
    // not repeat the lookup.
    val store = currentKoinScope().let { scope -> remember(scope) { scope.get<CustomStitchStore>() } }
    val fileStore = currentKoinScope().let { scope -> remember(scope) { scope.get<AppFileStore>() } }
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // A blank editId, or an id the store cannot find, leaves this null, and the whole screen then
    // runs in create mode for the title and the save path.
    val existing = remember(editId) { if (editId.isBlank()) null else store.findById(editId) }
    // prefillName becomes the Chinese name only if some character has a code above 127. For
    // example, "长针" fills it and "dc" leaves it empty. Keying on editId and prefillName resets
    // typed text when either changes.
    var nameZh by remember(editId, prefillName) {
        mutableStateOf(
            existing?.nameZh
                ?: prefillName.takeIf { it.any { c -> c.code > 127 } }.orEmpty().ifBlank { "" },
        )
    }
    // prefillName becomes the abbreviation only if it is non-blank and every character is a letter
    // or digit. isLetterOrDigit is also true for CJK characters, so "长针" fills both fields, while
    // "dc" fills only this one.
    var abbr by remember(editId, prefillName) {
        mutableStateOf(
            existing?.abbr
                ?: prefillName.takeIf {
                    it.isNotBlank() && it.all { ch -> ch.isLetterOrDigit() }
                }.orEmpty(),
        )
    }
    // Summary and images are keyed on editId alone, so a new prefillName does not reset them.
    var summary by remember(editId) { mutableStateOf(existing?.summary.orEmpty()) }
    var imagePaths by remember(editId) { mutableStateOf(existing?.imagePaths.orEmpty()) }
    // There is always at least one link field: a missing or empty list becomes a single empty
    // string.
    var tutorialUrls by remember(editId) {
        mutableStateOf(
            existing?.tutorialUrls?.takeIf { it.isNotEmpty() } ?: listOf(""),
        )
    }
    // Set only when saving is attempted with neither a name nor an abbreviation.
    var error by remember { mutableStateOf<String?>(null) }

    val imageAdd = rememberMarkedImageAddLaunchers(
        onAddUris = { uris ->
            scope.launch {
                // Each URI is imported inside its own runCatching, so a failed copy skips only
                // that image and the rest still import. The index in the file name keeps files
                // from one batch distinct even when currentTimeMillis returns the same value, e.g.
                // stitch_<millis>_0.png and stitch_<millis>_1.png.
                uris.forEachIndexed { index, uri ->
                    runCatching {
                        val path = withContext(Dispatchers.IO) {
                            // The extension comes from the display name, lowercased and kept only
                            // if it is in the allowed set. For example, "IMG.PNG" gives png,
                            // "a.heic" gives jpg, and a name with no dot yields "" and falls back
                            // to jpg.
                            val ext = fileStore.resolveDisplayName(uri)
                                ?.substringAfterLast('.', "")
                                ?.lowercase()
                                ?.takeIf { it in setOf("jpg", "jpeg", "png", "webp", "gif") }
                                ?: "jpg"
                            fileStore.importFile(
                                uri,
                                "stitches",
                                "stitch_${currentTimeMillis()}_$index.$ext",
                            ).absolutePath
                        }
                        // This runs back on the composition scope after the IO work returns, so
                        // paths are appended in URI order one by one.
                        imagePaths = imagePaths + path
                    }
                }
            }
        },
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (existing != null) "编辑针法/技巧" else "添加针法/技巧") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            val title = nameZh.trim().ifBlank { abbr.trim() }
                            if (title.isBlank()) {
                                // Reached only when the trimmed name and the trimmed abbreviation
                                // are both blank. Otherwise the name falls back to the
                                // abbreviation, so an entry with only "dc" saves "dc" as its name.
                                error = "请填写名称或缩略语"
                                return@IconButton
                            }
                            val urls = tutorialUrls.map { it.trim() }.filter { it.isNotBlank() }
                            val entry = if (existing != null) {
                                // copy keeps the existing entry's id and any fields not edited
                                // here. upsert then writes it back.
                                existing.copy(
                                    nameZh = title,
                                    abbr = abbr.trim(),
                                    summary = summary.trim(),
                                    imagePaths = imagePaths,
                                    tutorialUrls = urls,
                                ).also { store.upsert(it) }
                            } else {
                                // create returns the new entry, whose id drives the navigation
                                // below. Popping this form first means Back from the detail screen
                                // skips the form.
                                store.create(
                                    nameZh = title,
                                    abbr = abbr.trim(),
                                    summary = summary.trim(),
                                    imagePaths = imagePaths,
                                    tutorialUrls = urls,
                                )
                            }
                            navController.popBackStack()
                            navController.navigate(Routes.stitchDetail(entry.id))
                        },
                    ) { Icon(Icons.Default.Check, contentDescription = "保存") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each field writes straight into its state, and the saved values are trimmed only at
            // save time.
            OutlinedTextField(
                value = abbr,
                onValueChange = { abbr = it },
                label = { Text("缩略语（EN）") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = nameZh,
                onValueChange = { nameZh = it },
                label = { Text("名称（中文）") },
                placeholder = { Text("中文名称") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = summary,
                onValueChange = { summary = it },
                label = { Text("简述（选填）") },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 3,
            )

            PicassoSectionTitle("图片")
            // Thumbnails appear at 88dp in the order the paths were appended.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                imagePaths.forEach { path ->
                    ZoomableImage(path = path, width = 88.dp, height = 88.dp)
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both launchers deliver their picked URIs to onAddUris above.
                OutlinedButton(onClick = imageAdd.fromGallery) { Text("从相册") }
                OutlinedButton(onClick = imageAdd.fromCamera) { Text("拍照") }
            }

            PicassoSectionTitle("教程链接")
            Text(
                "可添加 B站、YouTube、优酷、小红书等",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // An edit copies the list and replaces only its own index. Assigning the new list
            // triggers recomposition, which an in-place change would not.
            tutorialUrls.forEachIndexed { index, url ->
                OutlinedTextField(
                    value = url,
                    onValueChange = { value ->
                        tutorialUrls = tutorialUrls.toMutableList().also { it[index] = value }
                    },
                    label = { Text("链接 ${index + 1}") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // The raw link is passed through PatternResourcesParser.watchUrl before opening.
                // runCatching swallows failures, such as no app being able to handle the URI.
                if (url.isNotBlank()) {
                    TextButton(
                        onClick = {
                            runCatching { uriHandler.openUri(PatternResourcesParser.watchUrl(url)) }
                        },
                    ) { Text("打开") }
                }
            }
            // Appends an empty string, which renders one more blank field. Blank links are dropped
            // on save.
            TextButton(onClick = { tutorialUrls = tutorialUrls + "" }) {
                Icon(Icons.Default.Add, contentDescription = null)
                Text("再添加一条链接", modifier = Modifier.padding(start = 4.dp))
            }

            // Stays visible below the form once set.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
