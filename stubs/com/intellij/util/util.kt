// Stand-in for the host IDE's small utilities: only what this plug-in calls.
package com.intellij.util

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.psi.PsiElement

fun interface Processor<T> {
  fun process(t: T): Boolean
}

class ProcessingContext

object PsiNavigateUtil {
  @JvmStatic fun navigate(element: PsiElement) {
    val file = element.containingFile?.virtualFile ?: return
    OpenFileDescriptor(element.project, file, element.textOffset).navigate(true)
  }
}
