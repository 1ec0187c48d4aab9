/*
 * Trims build console output down to the lines worth showing during a test run. It uses the same
 * suppressions and patterns as LightbuildOutputFilter, but progress, task and nested-task lines
 * are discarded, and each remaining line goes to outputListener with a newline. It keeps no state
 * between calls.
 */
package com.android.tools.idea.projectsystem.lightbuild.filters


class LightbuildTestOutputFilter(
  private val outputListener: (String) -> Unit
) {
  /**
   * The optional "> " prefix lets "> Task :app:test EXECUTED" match as well as the bare form.
   */
  private val taskRegex = Regex("^(?:> )?Task (?!Nested )([^ ]+) (EXECUTING|EXECUTED|UP-TO-DATE|FAILED)(?:\\.\\.\\.)?(?:\\s+\\((.*)\\))?.*")
  private val nestedTaskRegex = Regex("^(?:> )?Task Nested ([^ ]+) (EXECUTING|EXECUTED|UP-TO-DATE|FAILED)(?:\\.\\.\\.)?(?:\\s+\\((.*)\\))?.*")
  private val progressRegex = Regex("^(Resolving dependencies|Executing tasks|Finishing)\\.*?\\s+(\\d+)%.*")
  
  private val ansiRegex = Regex("")
  private val cursorRegex = Regex("")

  /**
   * Applies both strip patterns to the same string in sequence, whereas filter applies each one
   * separately to the original line.
   */
  fun cleanLine(line: String): String {
    var clean = line.replace(ansiRegex, "")
    clean = clean.replace(cursorRegex, "")
    return clean
  }
  
  fun filter(line: String) {
    val cleanLine = line.replace(ansiRegex, "")
    val displayLine = line.replace(cursorRegex, "")
    
    if (cleanLine.isBlank()) {
      return
    }

    // Suppress specific lines
    if (cleanLine.contains("<UTP_TEST_RESULT_ON_TEST_RESULT_EVENT>")) return
    if (cleanLine.contains("Generating lockfiles...")) return

    // Ignore progress updates
    if (progressRegex.find(cleanLine) != null) {
      return
    }

    // Ignore tasks
    if (taskRegex.find(cleanLine) != null) {
      return
    }

    // Ignore nested tasks
    if (nestedTaskRegex.find(cleanLine) != null) {
      return
    }

    // Default output for any other line
    outputListener("$displayLine\n")
  }
}
