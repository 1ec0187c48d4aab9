// Stand-in host's parser hook: PsiManager finds one object of this type per language by class name.
package com.intellij.psi.impl

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

interface StandInParser {
  val extensions: Set<String>
  fun parse(manager: PsiManager, file: VirtualFile, text: String): PsiFile
}
