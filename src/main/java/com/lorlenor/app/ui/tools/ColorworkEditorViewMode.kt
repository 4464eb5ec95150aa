/*
 * Names the two view modes that the colorwork editor state can hold.
 */
package com.lorlenor.app.ui.tools

enum class ColorworkEditorViewMode { Chart, Stockinette }
