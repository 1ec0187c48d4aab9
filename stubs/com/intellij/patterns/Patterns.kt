// Stand-in for the host IDE's element patterns: conditions over the PSI tree, checked on the element itself.
package com.intellij.patterns

import com.intellij.lang.Language
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement

interface ElementPattern<T> {
  /**
   * The platform's ElementPattern also has accepts with a ProcessingContext and getCondition; this
   * one has only the plain check.
   */
  fun accepts(o: Any?): Boolean
}

open class PsiElementPattern<T : PsiElement>(protected val type: Class<T>, protected val conditions: List<(PsiElement) -> Boolean>) :
  ElementPattern<T> {
  override fun accepts(o: Any?) = type.isInstance(o) && conditions.all { it(o as PsiElement) }

  class Capture<T : PsiElement>(type: Class<T>, conditions: List<(PsiElement) -> Boolean> = emptyList()) : PsiElementPattern<T>(type, conditions) {
    private fun with(condition: (PsiElement) -> Boolean) = Capture(type, conditions + condition)

    fun withLanguage(language: Language) = with { it.language == language }

    fun withParent(pattern: ElementPattern<out PsiElement>) = with { pattern.accepts(it.parent) }

    fun withAncestor(levelsUp: Int, pattern: ElementPattern<out PsiElement>) =
      with { e -> generateSequence(e) { if (it is PsiFile) null else it.parent }.take(levelsUp + 1).any { pattern.accepts(it) } }

    fun withName(vararg names: String) = with { (it as? PsiNamedElement)?.name in names }

    fun inFile(pattern: ElementPattern<out PsiFile>) = with { pattern.accepts(it.containingFile) }
  }
}

object PlatformPatterns {
  @JvmStatic
  fun psiElement(): PsiElementPattern.Capture<PsiElement> = PsiElementPattern.Capture(PsiElement::class.java)

  @JvmStatic
  fun <T : PsiElement> psiElement(aClass: Class<T>): PsiElementPattern.Capture<T> = PsiElementPattern.Capture(aClass)
}
