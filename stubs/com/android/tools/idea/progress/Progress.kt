// Stand-in for the host IDE's SDK progress adapters: progress messages go to the log.
package com.android.tools.idea.progress

import com.android.repository.api.ProgressIndicator
import com.android.repository.api.ProgressRunner
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

class StudioLoggerProgressIndicator(source: Class<*>) : ProgressIndicator {
  private val log = Logger.getInstance(source)
  override fun logInfo(message: String) = log.info(message)
  override fun logWarning(message: String) = log.warn(message)
}

class StudioProgressRunner(val modal: Boolean, val title: String, val project: Project?) : ProgressRunner
