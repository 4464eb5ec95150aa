/*
 * Shows a picture for a body-measurement template. BodyMeasurementTemplates maps the template id
 * to a figure kind, and that kind picks one of three bundled drawables. The image is scaled to fit
 * a full-width box that is 220 dp high.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.lorlenor.shared.domain.service.BodyMeasurementTemplates
import com.lorlenor.shared.domain.service.BodyMeasurementTemplates.BodyFigureKind
import org.jetbrains.compose.resources.painterResource
import lorlenor.composeapp.generated.resources.Res
import lorlenor.composeapp.generated.resources.boy
import lorlenor.composeapp.generated.resources.child
import lorlenor.composeapp.generated.resources.girl

@Composable
fun BodyMeasurementDiagram(templateId: String, modifier: Modifier = Modifier) {
    val kind = BodyMeasurementTemplates.figureKindFor(templateId)
    // The when has no else branch, so it must cover every BodyFigureKind, and a new kind without a
    // drawable here will not compile.
    val drawable =
        when (kind) {
            BodyFigureKind.Child -> Res.drawable.child
            BodyFigureKind.Woman -> Res.drawable.girl
            BodyFigureKind.Man -> Res.drawable.boy
        }
    val painter = painterResource(drawable)
    Image(
        painter = painter,
        contentDescription = "身材尺寸示意图",
        modifier = modifier
            .fillMaxWidth()
            .height(220.dp),
        contentScale = ContentScale.Fit,
    )
}
