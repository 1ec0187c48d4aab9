// Stand-in for the host IDE's annotation holder: the annotations made are kept for the host to show.
package com.intellij.lang.annotation

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * Only two severities with no ordering value here, unlike IntelliJ's HighlightSeverity, which is
 * compared by a numeric value.
 */
class HighlightSeverity private constructor(val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val WARNING = HighlightSeverity("WARNING")
    @JvmField val ERROR = HighlightSeverity("ERROR")
  }
}

class Annotation(val severity: HighlightSeverity, val message: String, val range: TextRange)

class AnnotationHolder(private val file: PsiFile) {
  val annotations = ArrayList<Annotation>()

  fun newAnnotation(severity: HighlightSeverity, message: String) = AnnotationBuilder(severity, message)

  inner class AnnotationBuilder(private val severity: HighlightSeverity, private val message: String) {
    private var range = file.textRange

    fun range(range: TextRange) = apply { this.range = range }

    fun create() {
      annotations += Annotation(severity, message, range)
    }
  }
}
