/*
 * Turns a build tool's console lines into IntelliJ build-view events for a single build. filter
 * sends each line down one path: progress lines become progress events, task lines become start,
 * output and finish events per task, nested-task lines are echoed once per name and status, and
 * everything else is plain output. taskStates persists across calls, so lines must arrive in the
 * order they were printed, and one instance should serve only one build.
 */
package com.android.tools.idea.projectsystem.lightbuild.filters

import com.intellij.build.BuildProgressListener
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.FinishEventImpl
import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.build.events.impl.ProgressBuildEventImpl
import com.intellij.build.events.impl.StartEventImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.execution.process.ProcessOutputType

class LightbuildOutputFilter(
  private val buildId: Any,
  private val progress: BuildProgressListener
) {
  /**
   * The lookahead keeps nested-task lines out of this pattern; "Task :app:compile EXECUTED (1s)"
   * yields task ":app:compile" and status "EXECUTED".
   */
  private val taskRegex = Regex("^Task (?!Nested )([^ ]+) (EXECUTING|EXECUTED|UP-TO-DATE|FAILED)(?:\\.\\.\\.)?(?:\\s+\\((.*)\\))?.*")
  private val nestedTaskRegex = Regex("^Task Nested ([^ ]+) (EXECUTING|EXECUTED|UP-TO-DATE|FAILED)(?:\\.\\.\\.)?(?:\\s+\\((.*)\\))?.*")
  /**
   * Example: "Executing tasks 42%" gives title "Executing tasks" and digits "42".
   */
  private val progressRegex = Regex("^(Resolving dependencies|Executing tasks|Finishing)\\.*?\\s+(\\d+)%.*")
  
  private val ansiRegex = Regex("")
  private val cursorRegex = Regex("")
  
  /**
   * Maps task name to "EXECUTING" or "COMPLETED"; an absent key means no start event has been sent
   * yet.
   */
  private val taskStates = mutableMapOf<String, String>()
  private val reportedNestedTaskStatuses = mutableSetOf<String>()

  /**
   * Matching runs on cleanLine, while the text shown to the user comes from displayLine.
   */
  fun filter(line: String) {
    val cleanLine = line.replace(ansiRegex, "")
    val displayLine = line.replace(cursorRegex, "")
    
    if (cleanLine.isBlank()) return

    // Suppress specific lines
    if (cleanLine.contains("<UTP_TEST_RESULT_ON_TEST_RESULT_EVENT>")) return
    if (cleanLine.contains("Generating lockfiles...")) return

    // Handle progress updates
    progressRegex.find(cleanLine)?.let { matchResult ->
      handleProgress(matchResult)
      // A line is handled by the first pattern it matches, so it produces events only once.
      return
    }

    // Handle tasks
    taskRegex.find(cleanLine)?.let { matchResult ->
      handleTask(matchResult, displayLine)
      return
    }

    // Handle nested tasks, reporting each task/status pair only once
    nestedTaskRegex.find(cleanLine)?.let { matchResult ->
      val (taskName, status) = matchResult.destructured
      // For example ":lib:build-EXECUTED"; the same task with another status still prints once.
      val statusKey = "$taskName-$status"
      if (reportedNestedTaskStatuses.add(statusKey)) {
        progress.onEvent(buildId, OutputBuildEventImpl(Any(), buildId, System.currentTimeMillis(), "$displayLine\n", null, null, ProcessOutputType.STDOUT))
      }
      return
    }

    // Default output for any other line
    progress.onEvent(buildId, OutputBuildEventImpl(Any(), buildId, System.currentTimeMillis(), "$displayLine\n", null, null, ProcessOutputType.STDOUT))
  }

  private fun handleTask(matchResult: MatchResult, displayLine: String) {
    val (taskName, status) = matchResult.destructured
    val taskId = taskName

    val currentState = taskStates[taskId]
    // Once a task has finished, any later lines for it, including their text, are dropped.
    if (currentState == "COMPLETED") return

    when (status) {
      "UP-TO-DATE", "EXECUTED" -> {
        // A task first seen as EXECUTED or UP-TO-DATE gets its start, output and finish events
        // together, so the finish always has a matching start.
        if (currentState != "EXECUTING") {
          progress.onEvent(buildId, StartEventImpl(taskId, buildId, System.currentTimeMillis(), taskName, null, null))
        }
        progress.onEvent(buildId, OutputBuildEventImpl(Any(), taskId, System.currentTimeMillis(), "$displayLine\n", null, null, ProcessOutputType.STDOUT))
        // Passing true for UP-TO-DATE marks the result as up to date rather than freshly run.
        progress.onEvent(buildId, FinishEventImpl(taskId, buildId, System.currentTimeMillis(), taskName, null, null, SuccessResultImpl(status == "UP-TO-DATE")))
        taskStates[taskId] = "COMPLETED"
      }

      "EXECUTING" -> {
        // Repeated EXECUTING lines for a task that is already running are dropped silently, text
        // included.
        if (currentState != "EXECUTING") {
          progress.onEvent(buildId, StartEventImpl(taskId, buildId, System.currentTimeMillis(), taskName, null, null))
          taskStates[taskId] = "EXECUTING"
          progress.onEvent(buildId, OutputBuildEventImpl(Any(), taskId, System.currentTimeMillis(), "$displayLine\n", null, null, ProcessOutputType.STDOUT))
        }
      }

      "FAILED" -> {
        if (currentState != "EXECUTING") {
          progress.onEvent(buildId, StartEventImpl(taskId, buildId, System.currentTimeMillis(), taskName, null, null))
        }
        progress.onEvent(buildId, OutputBuildEventImpl(Any(), taskId, System.currentTimeMillis(), "$displayLine\n", null, null, ProcessOutputType.STDOUT))
        progress.onEvent(buildId, FinishEventImpl(taskId, buildId, System.currentTimeMillis(), taskName, null, null, FailureResultImpl()))
        taskStates[taskId] = "COMPLETED"
      }

      else -> { /* Ignore other statuses */ }
    }
  }

  private fun handleProgress(matchResult: MatchResult) {
    val (title, percentageStr) = matchResult.destructured
    // The digits come from \d+, so the conversion sees only numeric text; "42%" is reported as 42
    // out of a total of 100.
    val percentage = percentageStr.toLong()
    progress.onEvent(buildId, ProgressBuildEventImpl(buildId, buildId, System.currentTimeMillis(), title, null, null, 100L, percentage, "%"))
  }
}
