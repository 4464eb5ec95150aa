/*
 * Defines one body measurement field as a key, a label and a getter and setter for BodyForm.
 */
package com.lorlenor.app.ui.tools

data class BodyMeasureFieldDef(
    val key: String,
    val label: String,
    val getter: (BodyForm) -> String,
    val setter: (BodyForm, String) -> BodyForm,
)
