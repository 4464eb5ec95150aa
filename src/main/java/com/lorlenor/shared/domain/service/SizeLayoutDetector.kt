/*
 * Locates the selected size's column in a header row of size labels. detectFromDocument scans
 * pages in ascending order and splits each into lines with
 * SizeNumberHighlighter.clusterLinesPublic. It returns the first layout that detectFromLines
 * finds, and null means no match.
 */
package com.lorlenor.shared.domain.service

object SizeLayoutDetector {
    fun detectFromLines(
        lines: List<List<OcrToken>>,
        selectedLabel: String,
        candidateLabels: List<String>,
    ): SizePageLayout? {
        for (line in lines) {
            val header = headerLabelsInLine(line, candidateLabels)
            // One label alone is not a header; a line needs at least two distinct candidates.
            if (header.size < 2) continue
            val sel = header.indexOfFirst { it.equals(selectedLabel, ignoreCase = true) }
            if (sel >= 0) {
                // For example, header S, M, L with M selected gives index 1 and column count 3.
                return SizePageLayout(sel, header.size, header)
            }
        }
        return null
    }

    fun detectFromDocument(
        tokensByPage: Map<Int, List<OcrToken>>,
        selectedLabel: String,
        candidateLabels: List<String>,
    ): SizePageLayout? {
        for (page in tokensByPage.keys.sorted()) {
            val tokens = tokensByPage[page] ?: continue
            val lines = SizeNumberHighlighter.clusterLinesPublic(tokens)
            detectFromLines(lines, selectedLabel, candidateLabels)?.let { return it }
        }
        return null
    }

    // Collects distinct candidate labels found in the line, ordered left to right.
    private fun headerLabelsInLine(line: List<OcrToken>, candidateLabels: List<String>): List<String> {
        val out = mutableListOf<String>()
        for (t in line.sortedBy { it.left }) {
            // Strips surrounding spaces and trailing dots, so "XL." matches the candidate "XL".
            val cleaned = t.text.trim().trimEnd('.')
            val label = candidateLabels.firstOrNull { cleaned.equals(it, ignoreCase = true) } ?: continue
            if (out.none { it.equals(label, ignoreCase = true) }) out.add(label)
        }
        return out
    }
}
