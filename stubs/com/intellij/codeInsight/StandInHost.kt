// Stand-in host's own entry points for the launcher: PSI at a caret, and the registered inspections, annotators, completion and schemas run on a file.
package com.intellij.codeInsight

import com.intellij.codeInsight.completion.*
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.Language
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.impl.StandInPsiFile
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory

object StandInHost {
  @Suppress("UNCHECKED_CAST")
  private fun <T> forLanguage(epName: String, language: Language): List<T> {
    val all = PluginDescriptors.extensions<Any>(epName)
    // Only an exact language id or a missing language attribute matches here, while the platform
    // also applies extensions registered for a base language of the file's language.
    return PluginDescriptors.registrations(epName).filter { it["language"].let { l -> l == null || l == language.id } }
      .mapNotNull { attrs -> all.firstOrNull { it.javaClass.name == (attrs["implementationClass"] ?: attrs["implementation"]) } as T? }
  }

  fun psiFile(project: Project, file: VirtualFile): PsiFile? = PsiManager.getInstance(project).findFile(file)

  fun elementAt(project: Project, file: VirtualFile, line: Int, column: Int = 0): PsiElement? =
    (psiFile(project, file) as? StandInPsiFile)?.elementAt(line, column) ?: PsiManager.getInstance(project).findDirectory(file)

  fun inspect(project: Project, file: VirtualFile, onTheFly: Boolean = true): List<ProblemDescriptor> {
    val psi = psiFile(project, file) ?: return emptyList()
    val holder = ProblemsHolder(psi, onTheFly)
    for (tool in forLanguage<LocalInspectionTool>("com.intellij.localInspection", psi.language)) {
      val visitor = tool.buildVisitor(holder, onTheFly, LocalInspectionToolSession(psi))
      fun walk(e: PsiElement) { e.accept(visitor); e.children.forEach(::walk) }
      walk(psi)
    }
    return holder.results
  }

  fun applyFix(project: Project, descriptor: ProblemDescriptor, fixIndex: Int) {
    descriptor.fixes[fixIndex].applyFix(project, descriptor)
    PsiDocumentManager.getInstance(project).commitAllDocuments()
    FileDocumentManager.getInstance().saveAllDocuments()
  }

  fun annotate(project: Project, file: VirtualFile): List<Annotation> {
    val psi = psiFile(project, file) ?: return emptyList()
    val holder = AnnotationHolder(psi)
    for (annotator in forLanguage<ExternalAnnotator<Any?, Any?>>("com.intellij.externalAnnotator", psi.language)) {
      val info = annotator.collectInformation(psi) ?: continue
      annotator.doAnnotate(info)?.let { annotator.apply(psi, it, holder) }
    }
    return holder.annotations
  }

  fun complete(project: Project, file: VirtualFile, offset: Int): List<String> {
    val manager = PsiManager.getInstance(project)
    val original = manager.findFile(file) ?: return emptyList()
    val text = original.text
    val copy = manager.parse(file, text.substring(0, offset) + "StandInDummy" + text.substring(offset))
    val position = copy.findElementAt(offset) ?: return emptyList()
    val start = maxOf(position.textRange.startOffset, text.lastIndexOf('\n', offset - 1) + 1)
    val parameters = CompletionParameters(position, original, CompletionType.BASIC, offset)
    val found = ArrayList<LookupElement>()
    val result = CompletionResultSet(PlainPrefixMatcher(text.substring(minOf(start, offset), offset).trimStart()), found)
    forLanguage<CompletionContributor>("com.intellij.completion.contributor", original.language).forEach { it.fillCompletionVariants(parameters, result) }
    return found.map { it.lookupString }
  }

  fun schemaProviders(project: Project, file: VirtualFile): List<JsonSchemaFileProvider> = JsonSchemaProviderFactory.providersFor(project, file)
}
