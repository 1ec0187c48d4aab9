/*
 * Highlights schema problems in the editor, but only for files named exactly
 * project.lightbuild.yaml or lightbuild.yaml. It follows the ExternalAnnotator phases in order.
 * collectInformation filters on the feature flag and the file name. doAnnotate validates the file
 * text through the project's LightbuildSchemaValidationService and also posts the results to that
 * service for the Problems view. apply turns each problem's zero-based line and column into a text
 * range and a highlight severity.
 */
package com.android.tools.idea.projectsystem.lightbuild.validation

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.lightbuild.internal.api.Severity
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * Annotates problems found in Lightbuild project files after schema validation.
 */
class LightbuildExternalAnnotator : ExternalAnnotator<PsiFile, List<LightbuildValidationProblem>>() {
  override fun collectInformation(file: PsiFile): PsiFile? {
    // A null result makes the platform skip doAnnotate and apply, so nothing is validated while
    // the flag is off.
    if (!StudioFlags.LIGHTBUILD_ENABLE.get()) return null
    if (file.name != "project.lightbuild.yaml" && file.name != "lightbuild.yaml") {
      return null
    }
    return file
  }

  override fun doAnnotate(file: PsiFile?): List<LightbuildValidationProblem> {
    if (file == null) return emptyList()
    
    // A file with no virtual file, or a project without the service, yields an empty list, so
    // apply adds no annotations.
    val vFile = file.virtualFile ?: return emptyList()
    val project = file.project
    val service = project.getService(LightbuildSchemaValidationService::class.java) ?: return emptyList()
    
    // The PSI text is validated rather than the file on disk, so edits that are not yet saved are
    // checked too.
    val yamlText = file.text
    
    val problems = service.validateFile(vFile, yamlText)
    
    // Update the problems view to show Lightbuild problems
    ApplicationManager.getApplication().invokeLater {
      service.updateProblemsForFile(vFile, problems)
    }
    
    return problems
  }

  override fun apply(file: PsiFile, annotationResult: List<LightbuildValidationProblem>, holder: AnnotationHolder) {
    val document = FileDocumentManager.getInstance().getDocument(file.virtualFile) ?: return
    
    for (problem in annotationResult) {
      // FATAL is shown the same as ERROR, and every other severity appears as a warning.
      val severity = when (problem.severity) {
        Severity.ERROR, Severity.FATAL -> HighlightSeverity.ERROR
        else -> HighlightSeverity.WARNING
      }
      
      // Calculate range based on line and column
      val range = getRangeForProblem(problem, document)
      
      // This skips a range that starts at or past the end of the text, for example any problem in
      // an empty document, where start 0 is not below textLength 0.
      if (range.startOffset < document.textLength) {
        holder.newAnnotation(severity, problem.text).range(range).create()
      }
    }
  }

  private fun getRangeForProblem(problem: LightbuildValidationProblem, document: Document): TextRange {
    val line = problem.line.coerceIn(0, maxOf(0, document.lineCount - 1))
    val lineStart = document.getLineStartOffset(line)
    val lineEnd = document.getLineEndOffset(line)
    
    // The column is clamped to the line's length, so start never moves onto the next line.
    val column = problem.column.coerceIn(0, maxOf(0, lineEnd - lineStart))
    val start = (lineStart + column).coerceAtMost(document.textLength)
    
    // Find the end of the token/word starting at the column
    val text = document.charsSequence
    var end = start
    // This extends the range to the next whitespace, so column 0 on the line "name: foo" covers
    // "name:".
    while (end < lineEnd && !text[end].isWhitespace()) {
      end++
    }
    
    // Fallback if we didn't find a range
    if (end == start && end < lineEnd) {
      end++
    }
    
    return TextRange(start, end.coerceAtMost(document.textLength))
  }
}
