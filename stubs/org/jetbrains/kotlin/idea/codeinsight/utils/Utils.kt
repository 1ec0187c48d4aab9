// Stand-in for the host IDE's Kotlin code-insight helpers: only what this plug-in calls.
package org.jetbrains.kotlin.idea.codeinsight.utils

import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

fun PsiFile.commitAndUnblockDocument(): Boolean {
  val documents = PsiDocumentManager.getInstance(project)
  documents.commitDocument(documents.getDocument(this) ?: return false)
  return true
}
