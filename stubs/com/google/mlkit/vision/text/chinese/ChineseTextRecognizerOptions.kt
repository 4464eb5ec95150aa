// Stand-in for ML Kit's Chinese text recognizer options (not served on Maven Central). The
// recognizer stand-in reads Tesseract's simplified Chinese and English models.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(val languages: String) {
    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions("chi_sim+eng")
    }
}
