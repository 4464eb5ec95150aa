/*
 * Shows one pattern's yarn requirements and the stock yarns matched against them, with one card
 * per match that opens that yarn's detail route when tapped. A view model obtained from Koin with
 * the pattern id collects the pattern, requirements and matches flows with lifecycle awareness.
 * Both the requirement line and each card's subtitle are assembled with buildString, skipping
 * absent or blank parts. Private Yarn extensions at the end supply the headline, the fiber text
 * and the gram total.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.app.ui.components.GhePages
import com.lorlenor.app.ui.components.RefreshOnResume
import com.lorlenor.app.ui.util.labelZh
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnMatchGrade
import kotlin.math.roundToInt
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

@Composable
fun PatternMatchYarnScreen(
    navController: NavHostController,
    patternId: String,
) {
    // The pattern id is passed as a parameter to the view model's Koin definition.
    val viewModel: PatternMatchYarnViewModel = koinViewModel { parametersOf(patternId) }
    val pattern by viewModel.pattern.collectAsStateWithLifecycle()
    val requirements by viewModel.requirements.collectAsStateWithLifecycle()
    val matches by viewModel.matches.collectAsStateWithLifecycle()
    // refresh is handed to RefreshOnResume as its callback, so the flows above can be reloaded
    // without recreating the screen.
    RefreshOnResume { viewModel.refresh() }

    // Zero insets mean the Scaffold adds no system-bar padding of its own; only the top bar's
    // space (inner) and the fixed 16dp apply.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            CompactSubTopBar("配线匹配", { navController.popBackStack() })
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(16.dp),
        ) {
            // Until the pattern has loaded, or when none is found, the title falls back to a fixed
            // label.
            Text(pattern?.title ?: "图解", style = MaterialTheme.typography.titleMedium)
            Text(
                buildString {
                    append("需求：")
                    // A null weight shows a fixed "any weight" label. For example, a null weight,
                    // fibers [wool, silk] and gramsApprox 300 give the label, then " · wool/silk",
                    // then " · 约 300g".
                    append(requirements.weight?.labelZh() ?: "粗细不限")
                    if (requirements.fiberKeywords.isNotEmpty()) {
                        append(" · ")
                        append(requirements.fiberKeywords.joinToString("/"))
                    }
                    requirements.gramsApprox?.let { append(" · 约 ${it}g") }
                    requirements.colorHint?.let {
                        // A blank colour hint is dropped, so no separator is left with nothing
                        // after it.
                        if (it.isNotBlank()) append(" · $it")
                    }
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
            )

            // With no matches, a hint replaces the list.
            if (matches.isEmpty()) {
                Text("暂无匹配毛线。请先在图解总结中填写纱线需求，或补充库存。")
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Keys must be unique within a LazyColumn, so two matches for the same yarn id
                    // would fail here.
                    items(matches, key = { it.yarn.id }) { m ->
                        val sub = buildString {
                            append(m.yarn.weight.labelZh())
                            if (m.yarn.fiberComposition.isNotBlank()) append(" · ${m.yarn.fiberComposition}")
                            val g = m.yarn.effectiveTotalGrams()
                            // g is 0 only when neither total nor remaining grams is known, so
                            // unknown amounts are left out. For example, a null total and 49.6
                            // remaining give 50.
                            if (g > 0) append(" · 共约 ${g}g")
                            // The when covers every grade, so adding a grade forces a choice here;
                            // NONE appends no marker.
                            when (m.grade) {
                                YarnMatchGrade.FULLY_MATCHES -> append(" · ✓ 符合要求")
                                YarnMatchGrade.GSM_UNCERTAIN -> append(" · ○ 待核线密/粗细")
                                YarnMatchGrade.EXCEEDS -> append(" · ▲ 偏粗")
                                YarnMatchGrade.UNDER -> append(" · ▽ 偏细")
                                YarnMatchGrade.NONE -> Unit
                            }
                        }
                        GhePages.ListCardRow(
                            headline = m.yarn.displayName(),
                            lines = listOf(sub),
                            modifier = Modifier.clickable {
                                navController.navigate(Routes.yarnDetail(m.yarn.id))
                            },
                        )
                    }
                }
            }
        }
    }
}

/** Brand, name and colour, blanks left out. */
private fun Yarn.displayName(): String = listOfNotNull(brand, name, colorName).filter { it.isNotBlank() }.joinToString(" ")

/**
 * The card's fiber text is the yarn's fiber field unchanged, and it is omitted when blank.
 */
private val Yarn.fiberComposition: String get() = fiber

/** The bought weight, or what is left when that is unknown; 0 when neither is known. */
private fun Yarn.effectiveTotalGrams(): Int = (totalGrams ?: remainingGrams ?: 0.0).roundToInt()
