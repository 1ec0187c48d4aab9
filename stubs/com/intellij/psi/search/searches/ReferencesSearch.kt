// Stand-in for the host IDE's reference search: every element of the files in scope whose reference points at the target.
package com.intellij.psi.search.searches

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope

object ReferencesSearch {
  class Query(private val target: PsiElement, private val scope: SearchScope) {
    fun findAll(): Collection<PsiReference> {
      val project = target.project
      // Any scope that is not a GlobalSearchScope is widened to the whole project here; IntelliJ
      // searches only inside a local scope's own elements.
      val files = (scope as? GlobalSearchScope ?: GlobalSearchScope.projectScope(project)).files()
      val name = (target as? PsiNamedElement)?.name
      val manager = PsiManager.getInstance(project)
      val found = ArrayList<PsiReference>()
      fun walk(e: PsiElement) {
        e.reference?.takeIf { it.isReferenceTo(target) }?.let { found += it }
        e.children.forEach(::walk)
      }
      files.mapNotNull { manager.findFile(it) }.filter { name == null || name in it.text }.forEach(::walk)
      return found
    }
  }

  @JvmStatic
  fun search(element: PsiElement, scope: SearchScope): Query = Query(element, scope)
}
