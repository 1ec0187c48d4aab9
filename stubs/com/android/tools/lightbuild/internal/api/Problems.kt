// Stand-in for the Lightbuild tool's problem-reporting API: severities, 1-based locations, reporters.
package com.android.tools.lightbuild.internal.api

import java.io.File

enum class Severity { FATAL, ERROR, WARNING }

class ProblemLocation(val file: File, val startLine: Int = 1, val startColumn: Int = 1) {
  override fun toString() = "${file.path}:$startLine:$startColumn"
}

interface ProblemReporter {
  val hasErrors: Boolean
  fun report(id: String, severity: Severity, message: String, cause: Throwable? = null, location: ProblemLocation? = null,
             detail1: Any? = null, detail2: Any? = null)
}

class DefaultProblemReporter : ProblemReporter {
  @Volatile override var hasErrors = false
    private set

  override fun report(id: String, severity: Severity, message: String, cause: Throwable?, location: ProblemLocation?,
                      detail1: Any?, detail2: Any?) {
    if (severity != Severity.WARNING) hasErrors = true
    System.err.println("Lightbuild $severity ${location?.let { "$it: " } ?: ""}$message [$id]")
  }
}
