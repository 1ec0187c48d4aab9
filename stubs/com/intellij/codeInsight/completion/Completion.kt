// Stand-in for the host IDE's completion: contributors with their patterns and providers, parameters and the result set.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.ProcessingContext

/**
 * Only BASIC; the platform adds SMART and CLASS_NAME.
 */
enum class CompletionType { BASIC }

class CompletionParameters(val position: PsiElement, val originalFile: PsiFile, val completionType: CompletionType, val offset: Int)

class CompletionResultSet(val prefixMatcher: PrefixMatcher, private val sink: MutableList<LookupElement>) {
  fun withPrefixMatcher(matcher: PrefixMatcher) = CompletionResultSet(matcher, sink)

  fun addElement(element: LookupElement) {
    if (prefixMatcher.prefixMatches(element)) sink += element
  }

  fun addAllElements(elements: Iterable<LookupElement>) = elements.forEach(::addElement)
}

class PlainPrefixMatcher(prefix: String) : PrefixMatcher(prefix) {
  override fun prefixMatches(name: String) = name.startsWith(prefix, ignoreCase = true)
  override fun cloneWithPrefix(prefix: String) = PlainPrefixMatcher(prefix)
}

open class CompletionContributor {
  private val providers = ArrayList<Triple<CompletionType, ElementPattern<out PsiElement>, CompletionProvider<CompletionParameters>>>()

  fun extend(type: CompletionType, place: ElementPattern<out PsiElement>, provider: CompletionProvider<CompletionParameters>) {
    providers += Triple(type, place, provider)
  }

  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    for ((type, place, provider) in providers) {
      // The platform hands the provider the context the pattern matched with; here the provider
      // always gets an empty one.
      if (type == parameters.completionType && place.accepts(parameters.position)) provider.addCompletionVariants(parameters, ProcessingContext(), result)
    }
  }
}
