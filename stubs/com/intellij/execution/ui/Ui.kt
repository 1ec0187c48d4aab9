// Stand-in for the host IDE's run-content types: consoles and content descriptors.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.Disposable

interface ExecutionConsole : Disposable

class RunContentDescriptor @JvmOverloads constructor(
  val executionConsole: ExecutionConsole?,
  val processHandler: ProcessHandler?,
  val displayName: String? = null,
)
