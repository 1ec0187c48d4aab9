// Stand-in for the host IDE's default Run and Debug executors.
package com.intellij.execution.executors

import com.intellij.execution.Executor

class DefaultRunExecutor private constructor() : Executor(EXECUTOR_ID) {
  companion object {
    const val EXECUTOR_ID = "Run"
    private val INSTANCE = DefaultRunExecutor()
    @JvmStatic fun getRunExecutorInstance(): Executor = INSTANCE
  }
}

class DefaultDebugExecutor private constructor() : Executor(EXECUTOR_ID) {
  companion object {
    const val EXECUTOR_ID = "Debug"
    private val INSTANCE = DefaultDebugExecutor()
    @JvmStatic fun getDebugExecutorInstance(): Executor = INSTANCE
  }
}
