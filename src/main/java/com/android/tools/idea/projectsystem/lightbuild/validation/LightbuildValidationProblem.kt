package com.android.tools.idea.projectsystem.lightbuild.validation

import com.android.tools.lightbuild.internal.api.Severity
import com.intellij.analysis.problemsView.FileProblem
import com.intellij.analysis.problemsView.ProblemsProvider
import com.intellij.openapi.vfs.VirtualFile

/**
 * Represents an issue found within a Lightbuild yaml file following schema validation.
 *
 * In addition to representing the custom problem as a FileProblem, this class also represents
 * line and column within the file so it can be highlighted in the editor with ExternalAnnotator.
 */
class LightbuildValidationProblem(
  override val provider: ProblemsProvider,
  override val text: String,
  override val file: VirtualFile,
  override val line: Int,
  override val column: Int,
  val severity: Severity = Severity.ERROR,
) : FileProblem {
  /**
   * Shared by every problem. Line and column are 0-based, as built by validateFile and read by the
   * external annotator.
   */
  override val group: String = "Lightbuild Schema"
}
