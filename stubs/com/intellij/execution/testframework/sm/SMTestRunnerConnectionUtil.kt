// Stand-in for the host IDE's test-runner console factory.
package com.intellij.execution.testframework.sm

import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleView

/**
 * createConsole here only constructs the view, while the platform version also initialises the
 * console's UI and its test-event handling.
 */
object SMTestRunnerConnectionUtil {
  @JvmStatic fun createConsole(testFrameworkName: String, consoleProperties: SMTRunnerConsoleProperties) =
    SMTRunnerConsoleView(testFrameworkName, consoleProperties)
}
