// Stand-in for the host IDE's test-runner console: properties and a console that collects a process's text and turns ##teamcity[...] service-message lines into test events.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Unlike the platform console, this one builds no test tree: service-message lines become "event
 * name" strings, and all other lines are kept as plain text.
 */
class SMTRunnerConsoleProperties(val configuration: RunConfiguration, val testFrameworkName: String, val executor: Executor)

class SMTRunnerConsoleView(val testFrameworkName: String, val properties: SMTRunnerConsoleProperties) : ExecutionConsole {
  private val output = StringBuffer()
  private val pending = StringBuilder()
  val text: String get() = output.toString()
  val testEvents: MutableList<String> = CopyOnWriteArrayList()

  fun attachToProcess(processHandler: ProcessHandler) {
    processHandler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = synchronized(pending) {
        pending.append(event.text)
        while (pending.indexOf("\n") >= 0) line(pending.substring(0, pending.indexOf("\n") + 1).also { pending.delete(0, it.length) })
      }

      override fun processTerminated(event: ProcessEvent) = synchronized(pending) { line(pending.toString()); pending.setLength(0) }
    })
  }

  private fun line(line: String) {
    val message = MESSAGE.matchEntire(line.trimEnd())
    if (message == null) { output.append(line); return }
    // Only |n becomes a newline here; the TeamCity escapes |r and |0xNNNN are not decoded.
    val name = NAME.find(message.groupValues[2])?.groupValues?.get(1)?.replace(Regex("\\|(.)")) { if (it.groupValues[1] == "n") "\n" else it.groupValues[1] }
    testEvents += "${message.groupValues[1]} $name"
  }

  private companion object {
    val MESSAGE = Regex("##teamcity\\[(\\w+)(.*)]")
    val NAME = Regex("\\bname='((?:\\|.|[^|'])*)'")
  }
}
