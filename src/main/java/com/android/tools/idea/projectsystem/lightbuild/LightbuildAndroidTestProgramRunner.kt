/*
 * Starts a Lightbuild Android test configuration under the run or debug executor. The executor's
 * work runs in a cancellable background task. Its content descriptor, or the exception it throws,
 * is passed back to the execution manager through a promise.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.execution.ExecutionManager
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import org.jetbrains.concurrency.AsyncPromise

/** A program runner which runs or debugs [LightbuildAndroidTestRunConfiguration]. */
class LightbuildAndroidTestProgramRunner : ProgramRunner<RunnerSettings> {

    override fun getRunnerId() = "LightbuildAndroidTestProgramRunner"

    override fun canRun(executorId: String, profile: RunProfile): Boolean {
        // Only the default run and debug executors are accepted, and only for Lightbuild Android
        // test configurations.
        return (executorId == DefaultDebugExecutor.EXECUTOR_ID ||
            executorId == DefaultRunExecutor.EXECUTOR_ID) &&
            profile is LightbuildAndroidTestRunConfiguration
    }

    override fun execute(environment: ExecutionEnvironment) {
        val project = environment.project
        // The lambda returns the promise before the background task finishes; the task settles it
        // with either a descriptor or the caught exception.
        ExecutionManager.getInstance(project).startRunProfile(environment) {
            val resultPromise = AsyncPromise<RunContentDescriptor>()
            // The executor ID alone decides between debug and run, both for the progress title and
            // for which executor method is called.
            val isDebug = (environment.executor.id == DefaultDebugExecutor.EXECUTOR_ID)
            val progressTitle =
                if (isDebug) "Starting Lightbuild Debug" else "Starting Lightbuild Run"
            ProgressManager.getInstance()
                .run(
                    object : Task.Backgroundable(environment.project, progressTitle, true) {
                        override fun run(indicator: ProgressIndicator) {
                            try {
                                // Read only for its effect: ExecutionEnvironment.getState asks the
                                // run profile to build its state, and any exception thrown there
                                // is caught below and sent to the promise.
                                environment.state
                                val executor =
                                    LightbuildAndroidTestRunConfigurationExecutor(environment)
                                val result =
                                    if (isDebug) executor.debug(indicator) else executor.run(indicator)
                                resultPromise.setResult(result)
                            } catch (e: Exception) {
                                resultPromise.setError(e)
                            }
                        }
                    }
                )
            resultPromise
        }
    }
}
