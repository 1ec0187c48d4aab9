// Stand-in for the host IDE's Problems view: providers report file problems to a per-project collector.
package com.intellij.analysis.problemsView

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface ProblemsProvider : Disposable {
  val project: Project
  override fun dispose() {}
}

interface Problem {
  val provider: ProblemsProvider
  val text: String
  val group: String? get() = null
}

interface FileProblem : Problem {
  val file: VirtualFile
  val line: Int get() = -1
  val column: Int get() = -1
}

/**
 * This collector only holds the reported problems in a set, unlike the platform's collector, which
 * also passes them on to the Problems tool window.
 */
class ProblemsCollector(private val project: Project) {
  private val current = LinkedHashSet<Problem>()

  @Synchronized fun problemAppeared(problem: Problem) { current += problem }
  @Synchronized fun problemDisappeared(problem: Problem) { current -= problem }
  @Synchronized fun getProblems(): List<Problem> = current.toList()
  @Synchronized fun getFileProblems(file: VirtualFile): List<FileProblem> = current.filterIsInstance<FileProblem>().filter { it.file == file }

  companion object {
    @JvmStatic fun getInstance(project: Project): ProblemsCollector = project.getService(ProblemsCollector::class.java)
  }
}
