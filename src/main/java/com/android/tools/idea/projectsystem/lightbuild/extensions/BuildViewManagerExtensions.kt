/*
 * Helpers that append one message, plus a newline, to a build's console as an output event under
 * the build id; the error variant tags it as standard error.
 */
package com.android.tools.idea.projectsystem.lightbuild.extensions

import com.intellij.build.BuildViewManager
import com.intellij.build.events.BuildEvents
import com.intellij.execution.process.ProcessOutputType

fun BuildViewManager.logToBuildOutput(buildId: Any, message: String) {
  onEvent(buildId, BuildEvents.getInstance().output("$message\n").withParentId(buildId).build())
}

fun BuildViewManager.logErrorToBuildOutput(buildId: Any, message: String) {
  onEvent(buildId, BuildEvents.getInstance().output("$message\n").withOutputType(ProcessOutputType.STDERR).withParentId(buildId).build())
}
