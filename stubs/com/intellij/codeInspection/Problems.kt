// Stand-in for the host IDE's inspection problems: the holder a visitor reports to and the problems it keeps.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Only part of the platform's highlight types exist here; GENERIC_ERROR_OR_WARNING and WARNING,
 * for instance, are missing.
 */
enum class ProblemHighlightType { GENERIC_ERROR, ERROR, WEAK_WARNING, INFORMATION, LIKE_UNKNOWN_SYMBOL }

class LocalInspectionToolSession(val file: PsiFile)

class ProblemDescriptor(
  val psiElement: PsiElement,
  val textRangeInElement: TextRange?,
  val descriptionTemplate: String,
  val fixes: Array<out LocalQuickFix>,
  val highlightType: ProblemHighlightType,
) {
  val startOffset: Int = psiElement.textRange.startOffset + (textRangeInElement?.startOffset ?: 0)
  val lineNumber: Int = psiElement.containingFile.text.take(startOffset).count { it == '\n' }
  val column: Int = startOffset - psiElement.containingFile.text.lastIndexOf('\n', startOffset - 1) - 1
}

class ProblemsHolder(val file: PsiFile, val isOnTheFly: Boolean) {
  val project: Project get() = file.project
  val results = ArrayList<ProblemDescriptor>()

  fun registerProblem(element: PsiElement, descriptionTemplate: String, highlightType: ProblemHighlightType, vararg fixes: LocalQuickFix) {
    results += ProblemDescriptor(element, null, descriptionTemplate, fixes, highlightType)
  }
}
