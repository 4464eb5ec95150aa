/*
 * Three screens browse the yarn library. The flow goes from a vendor list to a vendor's product
 * list to a single product page, and each hop is a route built from ids. The list screen switches
 * from vendors to a flat list of product hits whenever a filter is active or favourites-only is
 * on. Its search panel sends each change to BrandListViewModel and shows the state that comes
 * back. The vendor and product screens each get a view model keyed by their ids, so different
 * vendors or products never share one. ProductRow is the row used by both product lists.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.model.YarnWeight
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** 基础毛线库：厂商列表；搜索面板按纤维、粗细、颜色、针号筛选，或只看收藏。 */
@Composable
fun BrandListScreen(navController: NavHostController, viewModel: BrandListViewModel = koinViewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            CompactSubTopBar("基础毛线库", onBack = { navController.popBackStack() }) {
                // The star character in the label reflects favoritesOnly, so the same button both
                // shows and toggles that mode.
                TextButton(onClick = viewModel::toggleFavoritesOnly) { Text(if (state.favoritesOnly) "★ 收藏" else "☆ 收藏") }
                TextButton(onClick = viewModel::toggleSearchPanel) { Text("搜索") }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            if (state.showSearchPanel) item { YarnLibSearchPanel(state, viewModel) }
            // Product hits replace the vendor list whenever a filter or favourites-only is on.
            // With neither, the vendors are shown even if the search panel is open.
            if (state.filter.isActive || state.favoritesOnly) {
                item { Text("匹配 ${state.productHits.size} 款", style = MaterialTheme.typography.titleSmall) }
                // Each product's key() is its LazyColumn key, and LazyColumn needs these keys to
                // be unique within the list.
                items(state.productHits, key = { it.key() }) { p ->
                    ProductRow(p, isNew = p.key() in state.newProductKeys) {
                        navController.navigate(Routes.yarnLibProduct(p.vendorId, p.id))
                    }
                }
            } else {
                items(state.vendors, key = { it.id }) { v ->
                    Row(
                        Modifier.fillMaxWidth().clickable { navController.navigate(Routes.brandDetail(v.id)) }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The vendor's Chinese name is used when it is present and not blank;
                        // otherwise the plain name is shown.
                        Text(v.nameZh?.takeIf { it.isNotBlank() } ?: v.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        if (v.id in state.vendorsWithNew) Text("NEW", color = MaterialTheme.colorScheme.error)
                        Text("  ${v.productCount} 款", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

@Composable
private fun YarnLibSearchPanel(state: YarnLibBrowseUiState, viewModel: BrandListViewModel) {
    // Every control below reads from this filter, and every change goes back through the view
    // model rather than being held locally. The needle text is the one exception.
    val f = state.filter
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(f.query, viewModel::setQuery, label = { Text("关键词") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each chip toggles its fiber. Tapping an unselected fiber sends that fiber, and
            // tapping the selected one sends null, which clears the fiber filter.
            state.fiberOptions.forEach { fiber ->
                FilterChip(selected = f.fiberType == fiber, onClick = { viewModel.setFiber(fiber.takeIf { f.fiberType != it }) }, label = { Text(fiber) })
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The chips use the same toggle as the fiber row. One chip is shown for each
            // YarnWeight entry, labelled with its enum name.
            YarnWeight.entries.forEach { w ->
                FilterChip(selected = f.weight == w, onClick = { viewModel.setWeight(w.takeIf { f.weight != it }) }, label = { Text(w.name) })
            }
        }
        // The raw needle text lives here, apart from the filter's Double, so that input which does
        // not parse (such as "abc") stays in the field instead of being replaced. The value is
        // remembered without a key, so it is seeded from the filter only once.
        var needleText by remember { mutableStateOf(f.needleMm?.toString().orEmpty()) }
        // The text is re-synced only when its parsed value differs from the filter. For example,
        // after clearFilters sets needleMm to null, "3.5" parses to 3.5, which is not null, so the
        // field is emptied. Typing "3.50" sends 3.5, which matches, so the user's text is kept.
        LaunchedEffect(f.needleMm) {
            if (needleText.toDoubleOrNull() != f.needleMm) needleText = f.needleMm?.toString().orEmpty()
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank colour sends null, which removes the colour filter instead of filtering on
            // an empty name.
            OutlinedTextField(f.colorName.orEmpty(), { viewModel.setColor(it.ifBlank { null }) }, label = { Text("颜色") },
                singleLine = true, modifier = Modifier.weight(1f))
            // The field keeps whatever was typed. The filter gets the parsed number, or null when
            // the text does not parse.
            OutlinedTextField(needleText, { needleText = it; viewModel.setNeedleMm(it.toDoubleOrNull()) }, label = { Text("针号 mm") },
                singleLine = true, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        }
        TextButton(onClick = viewModel::clearFilters) { Text("清除筛选") }
    }
}

@Composable
private fun ProductRow(p: YarnLibProduct, isNew: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(p.nameZh?.takeIf { it.isNotBlank() } ?: p.name, style = MaterialTheme.typography.bodyLarge)
            // The subtitle joins brand, weight name and fiber parts with " · ". listOfNotNull
            // drops a null brand or weight, and the blank filter drops an empty fiber string. For
            // example, a product with no weight reads "Brand · Wool 80% Nylon 20%". toInt() drops
            // any fraction of the percentage.
            Text(
                listOfNotNull(p.brand, p.weight?.name, p.fiberParts.joinToString(" ") { "${it.type} ${it.percent.toInt()}%" })
                    .filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The NEW marker depends only on the isNew flag the caller passes in.
        if (isNew) Text("NEW", color = MaterialTheme.colorScheme.error)
    }
}

/** 厂商内页：产品列表与搜索。 */
@Composable
fun BrandDetailScreen(
    navController: NavHostController,
    vendorId: String,
    viewModel: BrandDetailViewModel = koinViewModel(key = vendorId) { parametersOf(vendorId) },
) {
    // The vendor flow can be null, and the top bar then shows "厂商" until a vendor is available.
    val vendor by viewModel.vendor.collectAsStateWithLifecycle()
    val products by viewModel.products.collectAsStateWithLifecycle()
    val query by viewModel.queryText.collectAsStateWithLifecycle()
    val showSearch by viewModel.showSearchPanel.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            CompactSubTopBar(vendor?.let { it.nameZh?.takeIf { n -> n.isNotBlank() } ?: it.name } ?: "厂商", onBack = { navController.popBackStack() }) {
                TextButton(onClick = viewModel::toggleSearchPanel) { Text("搜索") }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // The intro item is added only for a non-blank intro, so a vendor without one starts
            // the list directly with the products.
            vendor?.intro?.takeIf { it.isNotBlank() }?.let { intro -> item { Text(intro, style = MaterialTheme.typography.bodySmall) } }
            if (showSearch) item {
                OutlinedTextField(query, viewModel::setQuery, label = { Text("搜索本厂商") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            // Unlike the list screen, newness here is asked of the view model for each product.
            items(products, key = { it.key() }) { p ->
                ProductRow(p, isNew = viewModel.isNew(p)) { navController.navigate(Routes.yarnLibProduct(p.vendorId, p.id)) }
            }
        }
    }
}

/** 产品页：参数与全部色号，可收藏。 */
@Composable
fun YarnLibProductScreen(
    navController: NavHostController,
    vendorId: String,
    productId: String,
    viewModel: YarnLibProductViewModel = koinViewModel(key = "$vendorId/$productId") { parametersOf(vendorId, productId) },
) {
    val product by viewModel.product.collectAsStateWithLifecycle()
    val favorite by viewModel.isFavorite.collectAsStateWithLifecycle()
    // The delegated product is copied into a plain local, because a delegated property cannot be
    // smart-cast. The null check below then makes p non-null for the rest of the body.
    val p = product
    Scaffold(
        topBar = {
            CompactSubTopBar(p?.let { it.nameZh?.takeIf { n -> n.isNotBlank() } ?: it.name } ?: "产品", onBack = { navController.popBackStack() }) {
                TextButton(onClick = viewModel::toggleFavorite) { Text(if (favorite) "★ 已收藏" else "☆ 收藏") }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        if (p == null) {
            // With no product, only this message is shown, and return@Scaffold leaves the content
            // lambda before the details Column.
            Text("未找到该产品", Modifier.padding(padding).padding(24.dp))
            return@Scaffold
        }
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(p.brand, style = MaterialTheme.typography.titleSmall)
            p.weight?.let { Text("粗细：${it.name}") }
            if (p.fiberParts.isNotEmpty()) Text("成分：" + p.fiberParts.joinToString(" ") { "${it.type} ${it.percent.toInt()}%" })
            p.gaugeNeedleMm?.let { Text("建议针号：${it}mm") }
            // The line appears when either gauge value is known, and a missing one shows "-". For
            // example, 22 stitches with no rows reads "密度：22 针 × - 行 /10cm". The put-up line below
            // follows the same rule.
            if (p.gaugeStitches != null || p.gaugeRows != null) Text("密度：${p.gaugeStitches ?: "-"} 针 × ${p.gaugeRows ?: "-"} 行 /10cm")
            if (p.putupGrams != null || p.putupMeters != null) Text("规格：${p.putupGrams ?: "-"}g / ${p.putupMeters ?: "-"}m")
            p.notes?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Text("色号（${p.colors.size}）", style = MaterialTheme.typography.titleSmall)
            p.colors.forEach { c ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A colour swatch is drawn only when the hex string converts to an ARGB value.
                    // Otherwise the row shows just the label.
                    hexToArgbOrNull(c.hex)?.let { argb ->
                        Box(Modifier.size(20.dp).background(Color(argb)))
                    }
                    Text(c.displayLabel())
                }
            }
        }
    }
}
