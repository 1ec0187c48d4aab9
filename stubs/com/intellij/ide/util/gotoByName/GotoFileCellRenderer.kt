// Stand-in for the host IDE's file list renderer.
package com.intellij.ide.util.gotoByName

import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiElement

class GotoFileCellRenderer(private val maxWidth: Int) {
  fun computePresentation(element: PsiElement): TargetPresentation {
    val file = element.getContainingFile()?.getVirtualFile()
    return TargetPresentation(file?.name ?: element.getText(), file?.parent?.path?.takeLast(maxWidth / 8))
  }
}
