// Stand-in for the host IDE's editor on a file of an opened project: external annotations, completion at the caret, the JSON schema that applies, and the Problems View.
package com.intellij.idea

import com.intellij.analysis.problemsView.FileProblem
import com.intellij.analysis.problemsView.ProblemsCollector
import com.intellij.codeInsight.StandInHost
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import java.io.PrintStream

/**
 * Instead of highlighting results in an editor, these verbs print them, with positions given as
 * 1-based line:column as in the IDE's status bar, and print a "No ..." line when there are none.
 */
internal fun annotateVerb(args: List<String>, out: PrintStream): Int {
  if (args.size != 2) return usage("annotate DIR FILE", out)
  val (project, file) = Main.openFile(args[0], args[1])
  val document = FileDocumentManager.getInstance().getDocument(file)!!
  val annotations = StandInHost.annotate(project, file)
  annotations.forEach { out.println("${it.severity} ${position(document, it.range.startOffset)}-${position(document, it.range.endOffset)} ${it.message}") }
  if (annotations.isEmpty()) out.println("No annotations")
  return 0
}

internal fun completeVerb(args: List<String>, out: PrintStream): Int {
  val place = args.getOrNull(1)?.split(':')?.takeIf { args.size == 2 && it.size == 3 && it[1].toIntOrNull() != null && it[2].toIntOrNull() != null }
    ?: return usage("complete DIR FILE:LINE:COL", out)
  val (project, file) = Main.openFile(args[0], place[0])
  val document = FileDocumentManager.getInstance().getDocument(file)!!
  val offset = document.getLineStartOffset(place[1].toInt() - 1) + place[2].toInt() - 1
  val offered = StandInHost.complete(project, file, offset)
  offered.forEach(out::println)
  if (offered.isEmpty()) out.println("No completions")
  return 0
}

internal fun schemaVerb(args: List<String>, out: PrintStream): Int {
  if (args.size != 2) return usage("schema DIR FILE", out)
  val (project, file) = Main.openFile(args[0], args[1])
  val providers = StandInHost.schemaProviders(project, file)
  providers.forEach { out.println("${it.name}: ${it.schemaFile?.path ?: "schema file not found"}") }
  if (providers.isEmpty()) out.println("No JSON schema for ${file.name}")
  return 0
}

internal fun printProblemsView(project: Project, out: PrintStream) {
  val base = project.basePath.orEmpty() + "/"
  ProblemsCollector.getInstance(project).getProblems().forEach {
    val place = (it as? FileProblem)?.run { "${file.path.removePrefix(base)}:${line + 1}:${column + 1} " }.orEmpty()
    out.println("Problem [${it.group}] $place${it.text}")
  }
}

private fun position(document: Document, offset: Int): String {
  val line = document.getLineNumber(offset)
  return "${line + 1}:${offset - document.getLineStartOffset(line) + 1}"
}

private fun usage(form: String, out: PrintStream): Int {
  out.println("usage: $form")
  return 2
}
