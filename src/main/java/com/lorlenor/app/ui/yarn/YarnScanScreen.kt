/*
 * Shows a scan screen where a barcode can come from key events or from a text field, and both
 * paths run the same `lookup`, which sends the code to `YarnListViewModel.lookupBarcode`. Key
 * events pass through `ScanKeyHandler` into a remembered `BarcodeScanBuffer`, whose `onBarcode`
 * callback calls `lookup`. Focus is requested once on entry so the column gets key events without
 * a tap. A match opens that yarn's detail route; otherwise the edit route opens with the code
 * prefilled.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.platform.openBluetoothSettings
import com.lorlenor.app.ui.ScanKeyHandler
import com.lorlenor.app.ui.components.BarcodeScanBuffer
import com.lorlenor.app.ui.components.RegisterTopBarOverride
import org.koin.androidx.compose.koinViewModel

/**
 * Route `scan`: a code from a keyboard-wedge scanner or typed in opens its yarn, or the new-yarn
 * form with the code when no yarn carries it.
 */
@Composable
fun YarnScanScreen(
    navController: NavHostController,
    viewModel: YarnListViewModel = koinViewModel(),
) {
    // Held with `remember`, so the typed text survives recomposition but not a configuration
    // change.
    var code by remember { mutableStateOf("") }
    // Blank input is ignored, so neither path navigates on an empty code. The button trims the
    // code before calling; the scan buffer's value is passed as it arrives.
    val lookup: (String) -> Unit = { raw ->
        if (raw.isNotBlank()) {
            // The result comes back only through these callbacks. The not-found value is passed on
            // as the `barcode` argument, so the new-yarn form starts with the code filled in.
            viewModel.lookupBarcode(
                raw,
                onFound = { navController.navigate(Routes.yarnDetail(it.id)) },
                onNotFound = { navController.navigate(Routes.yarnEdit(barcode = it)) },
            )
        }
    }
    // Remembered so that one buffer keeps its partial input across recompositions instead of
    // starting over.
    val scanBuffer = remember { BarcodeScanBuffer(onBarcode = { lookup(it) }) }
    val focus = remember { FocusRequester() }
    // Keyed on `Unit`, so this runs once on entry. `requestFocus` throws if the requester is not
    // attached yet, and `runCatching` keeps that from crashing the screen.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Sets the top bar title, and its back action pops this screen.
    RegisterTopBarOverride("扫码查找毛线") { navController.popBackStack() }
    // `onPreviewKeyEvent` sees key events on their way down to a focused child, so scanner keys
    // reach the handler even while the text field has focus. `focusable` with `focusRequester`
    // lets the column itself hold focus.
    Column(
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent(ScanKeyHandler(scanBuffer))
            .focusRequester(focus)
            .focusable()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("用扫码枪扫描毛线标签上的条码，或手动输入条码。", style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text("条码") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Disabled while the field is blank, so a tap never sends an empty code.
        Button(onClick = { lookup(code.trim()) }, enabled = code.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
            Text("查找")
        }
        // A Bluetooth scanner is paired in the system settings.
        TextButton(onClick = { openBluetoothSettings() }) { Text("蓝牙设置") }
    }
}
