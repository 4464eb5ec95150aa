/*
 * Builds the Tools tab as a vertically scrolling list of tappable cards, one per tool, each drawn
 * by the private ToolGridEntry helper. ToolsHubScreen reads the Pro state once through
 * rememberIsPro and uses it in two ways: as the showPro flag that controls each card's badge, and
 * as an argument to navigateProOr for the gated cards. Free cards call navController.navigate with
 * their route directly. Cards appear on screen in the order they are written in the Column.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.ui.components.PicassoIcon
import com.lorlenor.app.ui.components.PicassoIconKind
import com.lorlenor.app.ui.components.ProBadge
import com.lorlenor.app.ui.components.navigateProOr
import com.lorlenor.app.ui.components.PicassoToolIconSize
import com.lorlenor.app.ui.components.rememberIsPro

/**
 * 工具 Tab 入口页。每个工具一个入口卡片，点击跳对应子页面。
 * Pro 专属工具（编织/入库报告、图表、提花）走 [com.lorlenor.app.ui.components.navigateProOr]
 * 守卫；免费工具（身材尺寸、针号换算等）直接放行。
 */
@Composable
fun ToolsHubScreen(navController: NavHostController) {
    // Read through the getValue delegate, so every badge flag and gated click handler below sees
    // the same value within one composition.
    val isPro by rememberIsPro()
    // The padding is applied before verticalScroll, so the list scrolls inside the padded area.
    // Fourteen cards can be taller than the screen, which is why scrolling is needed. spacedBy
    // puts 12 dp only between cards, not before the first or after the last.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This is the gated pattern. showPro is the negation of isPro, so Pro users see no badge.
        // The click passes isPro together with the route, so navigateProOr decides the outcome,
        // not this card.
        ToolGridEntry(
            icon = PicassoIconKind.Report,
            title = "编织小结",
            subtitle = "按时间段生成编织报告，可分享小红书",
            showPro = !isPro,
            onClick = { navController.navigateProOr(isPro, "tools/knit-report") },
        )
        ToolGridEntry(
            icon = PicassoIconKind.Yarn,
            title = "毛线入库小结",
            subtitle = "按时间段生成入库报告，可分享小红书",
            showPro = !isPro,
            onClick = { navController.navigateProOr(isPro, "tools/yarn-report") },
        )
        // This is the free pattern. showPro is fixed to false and the click navigates straight to
        // the route, whatever isPro is.
        ToolGridEntry(
            icon = PicassoIconKind.Body,
            title = "身材尺寸",
            subtitle = "记录胸围等量体数据",
            showPro = false,
            onClick = { navController.navigate("tools/body") },
        )
        ToolGridEntry(
            icon = PicassoIconKind.Needle,
            title = "针号换算",
            subtitle = "mm / US / UK / 日本针号",
            showPro = false,
            onClick = { navController.navigate("tools/needle") },
        )
        ToolGridEntry(
            icon = PicassoIconKind.Counter,
            title = "计数器",
            subtitle = "日式行-±针-次，织行提醒，支持 Zen/悬浮",
            showPro = false,
            onClick = { navController.navigate("tools/row-counter") },
        )
        ToolGridEntry(
            icon = PicassoIconKind.NeedleCase,
            title = "我的针库",
            subtitle = "记录环形针与直针，自动汇总针号表",
            showPro = false,
            onClick = { navController.navigate("tools/needle-inventory") },
        )
        ToolGridEntry(
            icon = PicassoIconKind.Chart,
            title = "编织图表生成",
            subtitle = "按针法描述生成棒针图表，可加入花样库",
            showPro = !isPro,
            onClick = { navController.navigateProOr(isPro, "tools/chart") },
        )
        ToolGridEntry(
            icon = PicassoIconKind.Colorwork,
            title = "提花工具",
            subtitle = "图片生成图表、绑定毛线材质、平针预览",
            showPro = !isPro,
            onClick = { navController.navigateProOr(isPro, "tools/colorwork") },
        )
        ToolGridEntry(
            icon = PicassoIconKind.Stitch,
            title = "针法大全",
            subtitle = "常用棒针针法，可搜索与添加",
            showPro = false,
            onClick = { navController.navigate("tools/stitches") },
        )
        ToolGridEntry(
            icon = PicassoIconKind.Motif,
            title = "花样库",
            subtitle = "图片浏览花样：文字/图表/照片织法",
            showPro = false,
            onClick = { navController.navigate("tools/motif-library") },
        )
        ToolGridEntry(
            icon = PicassoIconKind.Brand,
            title = "基础毛线库",
            subtitle = "在线厂商与色号库",
            showPro = false,
            onClick = { navController.navigate("tools/brands") },
        )
        ToolGridEntry(
            icon = PicassoIconKind.NewArrivals,
            title = "新品推荐",
            subtitle = "暂时空缺",
            showPro = false,
            onClick = { navController.navigate("tools/new-arrivals") },
        )
        ToolGridEntry(
            icon = PicassoIconKind.Cloud,
            title = "我的云盘",
            subtitle = "百度网盘登录后导入 PDF 图解",
            showPro = false,
            onClick = { navController.navigate("tools/cloud") },
        )
        // This is the only entry whose route comes from the Routes constants rather than a string
        // literal.
        ToolGridEntry(
            icon = PicassoIconKind.Barcode,
            title = "条码生成",
            subtitle = "批量生成 Code 128 毛线条码",
            showPro = false,
            onClick = { navController.navigate(Routes.TOOLS_BARCODE) },
        )
    }
}

/**
 * Draws one card. The whole Surface is the click target, with the icon on the left and a title and
 * subtitle column filling the rest.
 */
@Composable
private fun ToolGridEntry(
    icon: PicassoIconKind,
    title: String,
    subtitle: String,
    showPro: Boolean,
    onClick: () -> Unit,
) {
    // clickable follows fillMaxWidth, so the touch target covers the full card width, not just the
    // text.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The title doubles as the icon's contentDescription, so accessibility services
            // announce the tool name.
            PicassoIcon(icon, contentDescription = title, size = PicassoToolIconSize)
            // weight(1f) gives the text column all the width left after the icon and the 14 dp
            // gap. Long subtitles wrap inside the card instead of overflowing.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The badge sits after the title in the same vertically centred row. For gated
                    // tools it shows only when the user is not Pro.
                    if (showPro) {
                        ProBadge()
                    }
                }
                // The subtitle is dimmed by copying onSurface at 0.7 alpha, so it follows the
                // theme's colour scheme rather than using a fixed grey.
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}
