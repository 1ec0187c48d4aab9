// Stand-in for the host IDE's test-runner console: properties and a console that collects a process's text.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.util.Key

class SMTRunnerConsoleProperties(val configuration: RunConfiguration, val testFrameworkName: String, val executor: Executor)

class SMTRunnerConsoleView(val testFrameworkName: String, val properties: SMTRunnerConsoleProperties) : ExecutionConsole {
  private val output = StringBuffer()
  val text: String get() = output.toString()

  fun attachToProcess(processHandler: ProcessHandler) {
    processHandler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) { output.append(event.text) }
    })
  }
}
