package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.YarnWeight

/**
 * Filtro di ricerca per la Yarn Library. I campi a valore nullo significano
 * «qualsiasi».
 */
data class YarnLibSearchFilter(
    val query: String = "",            // testo libero
    val fiberType: String? = null,
    val weight: YarnWeight? = null,     // categoria di spessore
    val colorName: String? = null,
    val needleMm: Double? = null,       // misura dell'ago in mm
) {
    /**
     * A whitespace-only query counts as inactive, but any non-null field, even an empty colorName,
     * counts as active.
     */
    val isActive: Boolean
        get() = query.isNotBlank() || fiberType != null || weight != null ||
            colorName != null || needleMm != null
}
