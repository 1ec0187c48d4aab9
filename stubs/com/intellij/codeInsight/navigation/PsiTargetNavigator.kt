// Stand-in for the host IDE's target chooser popup: headless, it lists the targets and takes the preselected first one.
package com.intellij.codeInsight.navigation

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiElement
import com.intellij.psi.search.PsiElementProcessor

class PsiTargetNavigator<T : PsiElement>(private val elements: List<T>) {
  private var presentation: (T) -> TargetPresentation = { TargetPresentation(it.text) }

  fun presentationProvider(provider: (T) -> TargetPresentation) = apply { presentation = provider }

  fun createPopup(project: Project, title: String?, processor: PsiElementProcessor<T>): JBPopup = object : JBPopup {
    override fun showInBestPositionFor(editor: Editor) {
      println("[popup] $title")
      elements.forEach { println("[popup]   " + presentation(it).presentableText) }
      elements.firstOrNull()?.let { processor.execute(it) }
    }
  }
}
