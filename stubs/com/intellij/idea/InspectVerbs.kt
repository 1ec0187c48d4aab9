// Stand-in for the host IDE's inspection view on a file of an opened project: the registered local inspections' problems and their quick fixes.
package com.intellij.idea

import com.intellij.codeInsight.StandInHost
import java.io.File
import java.io.PrintStream

/**
 * Problems are printed rather than shown in a view; --fix N applies the Nth fix, counted from 1
 * across all problems, and then prints the changed files.
 */
internal fun inspectVerb(args: List<String>, out: PrintStream): Int {
  val fix = if (args.size == 4 && args[2] == "--fix") args[3].toIntOrNull() else null
  if (args.size != 2 && fix == null) {
    out.println("usage: inspect DIR FILE [--fix N]")
    return 2
  }
  val (project, file) = Main.openFile(args[0], args[1])
  val problems = StandInHost.inspect(project, file)
  val fixes = problems.flatMap { d -> d.fixes.indices.map { d to it } }
  var n = 0
  problems.forEach { d ->
    out.println("${d.lineNumber + 1}:${d.column + 1} ${d.highlightType} ${d.descriptionTemplate}")
    d.fixes.forEach { out.println("  fix ${++n}: ${it.name}") }
  }
  if (problems.isEmpty()) out.println("No problems")
  if (fix == null) return 0
  val (descriptor, index) = fixes.getOrNull(fix - 1) ?: run { out.println("No fix $fix"); return 1 }
  val root = File(project.basePath!!)
  fun texts() = root.walk().filter { it.isFile && !it.relativeTo(root).path.startsWith(".") }.associateWith { it.readText() }
  val before = texts()
  StandInHost.applyFix(project, descriptor, index)
  Main.waitForIdle()
  texts().filter { (f, text) -> before[f] != text }.forEach { (f, text) -> out.println("--- ${f.relativeTo(root)}\n${text.removeSuffix("\n")}") }
  return 0
}
