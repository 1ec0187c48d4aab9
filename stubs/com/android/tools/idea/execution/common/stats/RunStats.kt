// Stand-in for the host IDE's run statistics: a plain record kept on the execution environment.
package com.android.tools.idea.execution.common.stats

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.util.Key

class RunStats(val executorId: String) {
  @Volatile var deviceCount = 0

  companion object {
    @JvmField val KEY = Key.create<RunStats>("android.run.stats")

    @JvmStatic
    fun from(env: ExecutionEnvironment): RunStats = env.getUserData(KEY) ?: RunStats(env.executor.id).also { env.putUserData(KEY, it) }
  }
}
