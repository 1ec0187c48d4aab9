/*
 * Offers basic-completion suggestions of Maven coordinates inside the maven list under
 * dependencies in project.lightbuild.yaml or lightbuild.yaml. When the contributor is constructed,
 * it registers the provider against MAVEN_PATTERN. When the lightbuild flag is on, the provider
 * swaps the result's matcher for the colon-splitting matcher. It then adds one lookup element per
 * registry coordinate, sorted by its groupId:artifactId:version string.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.imports.MavenClassRegistry
import com.android.tools.idea.imports.MavenClassRegistryManager
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.progress.ProgressManager
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.PsiElementPattern
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.ProcessingContext
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLSequence

/** Provides completions for Maven dependencies. */
class LightbuildMavenDependenciesCompletionContributor : CompletionContributor() {
  init {
    extend(
      CompletionType.BASIC,
      LightbuildMavenDependenciesCompletionProvider.MAVEN_PATTERN,
      LightbuildMavenDependenciesCompletionProvider(),
    )
  }

  /** Matches prefixes against MavenClassRegistry coordinates formatted as groupId:artifactId:version */
  class LightbuildMavenDependenciesPrefixMatcher(prefix: String) : PrefixMatcher(prefix) {
    override fun prefixMatches(name: String): Boolean {
      // The prefix is split on ':' and each piece only has to appear somewhere in the name, in any
      // order. For example, "androidx:ktx" matches "androidx.core:core-ktx:1.9.0". An empty prefix
      // matches every name.
      // check if every element of the prefix appears in the name
      // i.e. groupId:a matches groupId:artifactId
      return prefix.split(":").all {
        name.contains(it)
      }
    }

    /**
     * Returns the same matcher type, so a matcher rebuilt for a new prefix keeps the
     * colon-splitting rule.
     */
    override fun cloneWithPrefix(prefix: String): PrefixMatcher {
      return LightbuildMavenDependenciesPrefixMatcher(prefix)
    }
  }

  class LightbuildMavenDependenciesCompletionProvider : CompletionProvider<CompletionParameters>() {
    companion object {
      /**
       * Matches a YAML element that has a YAMLSequence at most four levels up. That sequence's
       * parent must be a key named maven, which must in turn have a dependencies key at most two
       * levels above it.
       */
      val MAVEN_PATTERN: PsiElementPattern.Capture<PsiElement> = PlatformPatterns.psiElement()
        .withLanguage(YAMLLanguage.INSTANCE)
        .withAncestor(
          4, PlatformPatterns.psiElement(YAMLSequence::class.java)
            .withParent(
              PlatformPatterns.psiElement(YAMLKeyValue::class.java)
                .withName("maven")
                .withAncestor(2, PlatformPatterns.psiElement(YAMLKeyValue::class.java).withName("dependencies"))
            )
        )
        .inFile(PlatformPatterns.psiElement(PsiFile::class.java).withName("project.lightbuild.yaml", "lightbuild.yaml"))
    }

    override fun addCompletions(
      parameters: CompletionParameters,
      context: ProcessingContext,
      result: CompletionResultSet
    ) {
      if (!StudioFlags.LIGHTBUILD_ENABLE.get()) {
        return
      }

      // Keeps the prefix the platform already computed and changes only the matching rule, which
      // applies to elements added through the returned result set.
      val prefix = result.prefixMatcher.prefix
      result.withPrefixMatcher(LightbuildMavenDependenciesPrefixMatcher(prefix)).addAllElements(
        generateLookup()
      )
    }


    private fun generateLookup(): Collection<CoordinateLookUpElement> {
      val registry =
        MavenClassRegistryManager.getInstance().tryGetMavenClassRegistry()
      // If tryGetMavenClassRegistry returns null, this yields an empty list and no suggestions
      // appear. toSortedSet relies on compareTo, so coordinates with identical lookup strings
      // collapse into a single element.
      return registry?.coordinates?.asSequence()
        ?.map {
          // Lets a long walk over the registry stop as soon as the completion is cancelled.
          ProgressManager.checkCanceled()
          CoordinateLookUpElement(it)
        }
        ?.toSortedSet()
        ?: emptyList()
    }

    private class CoordinateLookUpElement(
      val coordinate: MavenClassRegistry.Coordinate
    ) : LookupElement(), Comparable<LookupElement> {
      override fun getLookupString(): String {
        return "${coordinate.groupId}:${coordinate.artifactId}:${coordinate.version}"
      }

      /**
       * Orders by plain string comparison, so "a:b:1.10.0" sorts before "a:b:1.9.0" because '1'
       * precedes '9' at the first differing character.
       */
      override fun compareTo(other: LookupElement): Int {
        return lookupString.compareTo(other.lookupString)
      }
    }
  }
}
