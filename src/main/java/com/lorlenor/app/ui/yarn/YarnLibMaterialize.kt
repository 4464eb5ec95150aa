package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.platform.AppFileStore
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** Copies a catalogue colour-card image into the app's yarns folder, so a yarn can keep it. */
object YarnLibMaterialize : KoinComponent {
    fun importColorCardImage(path: String): String =
        get<AppFileStore>().importFile(path, "yarns", "yarnlib_${File(path).name}").absolutePath
}
