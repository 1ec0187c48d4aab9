// Stand-in for the host IDE's C/C++ text changes: edits go through the file's document, which is then committed.
package com.jetbrains.cidr.lang.refactoring.util

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.psi.OCElement
import com.jetbrains.cidr.lang.psi.OCFile

object OCChangeUtil {
  @JvmStatic
  fun changeText(project: Project, file: PsiFile, offset: Int, length: Int, text: String, reformat: Boolean) {
    val documents = PsiDocumentManager.getInstance(project)
    val document = documents.getDocument(file) ?: return
    document.replaceString(offset, offset + length, text)
    (file as? OCFile)?.let { it.edits += Triple(it.currentTree, offset + length, text.length - length) }
    documents.commitDocument(document)
  }

  @JvmStatic
  fun delete(element: PsiElement) {
    val file = element.containingFile as? OCFile ?: return
    val tree = (element as? OCElement)?.tree ?: file
    val text = tree.parsedText
    var start = element.textRange.startOffset
    var end = element.textRange.endOffset
    val before = text.substring(0, start).trimEnd()
    val after = text.substring(end).trimStart()
    if (before.endsWith(",")) start = before.length - 1
    else if (after.startsWith(",")) end = text.length - after.drop(1).trimStart().length
    val from = file.currentOffset(tree, start)
    changeText(file.project, file, from, file.currentOffset(tree, end) - from, "", false)
  }

  /**
   * Empty here, so nothing is reformatted, whereas the platform's method reformats the range
   * unless the file is injected.
   */
  @JvmStatic
  fun reformatTextIfNotInjected(file: PsiFile, startOffset: Int, endOffset: Int) {}
}
