/*
 * Starts a Lightbuild test configuration. It finds the configuration's source-set module info and
 * builds a test-runner console. The console is attached to a LightbuildTestProcessHandler, which
 * gets the module's test tasks and a run or debug mode. It returns null when the configuration has
 * no module, and throws when the project is not Lightbuild or the module is not a source set.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.openapi.wm.ToolWindowId
import org.lume.ide.api.model.schema.SourceSetModuleInfo

class LightbuildTestRunProfileState (val env: ExecutionEnvironment, val configuration: LightbuildTestRunConfiguration): RunProfileState {
    override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? {
        val module = configuration.configurationModule.module ?: return null
        val project = env.project
        val projectSystem = ProjectSystemUtil.getProjectSystem(project) as? LightbuildProjectSystem ?: error("Not a Lightbuild project")

        val moduleInfo = projectSystem.getModuleInfo(module) as? SourceSetModuleInfo ?: error("Not a source set module! ${module.name}")
        // The same framework name is passed to the properties and to the console.
        val consoleProperties = SMTRunnerConsoleProperties(configuration, "LightbuildTest", executor)
        val console = SMTestRunnerConnectionUtil.createConsole("LightbuildTest", consoleProperties)

        // Only the debug executor gives TEST_DEBUG; Run and any other executor id give TEST.
        val mode = when (env.executor.id) {
            ToolWindowId.DEBUG -> ExecutionMode.TEST_DEBUG
            else -> ExecutionMode.TEST
        }

        val testTasks = moduleInfo.taskInfoList.filter { it.isTest }
        // With two or more test tasks an empty list is passed on, while zero or one task goes
        // through as is: [a, b] gives [], and [a] gives [a].
        val testTasksToRun = if (testTasks.size > 1) emptyList() else testTasks
        val processHandler = LightbuildTestProcessHandler(project, testTasksToRun, mode)
        // The console is attached before the handler is returned, so it is listening when the
        // process starts.
        console.attachToProcess(processHandler)

        return DefaultExecutionResult(console, processHandler)
    }
}
