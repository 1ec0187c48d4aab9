/*
 * Defines the module-based run configuration for Lightbuild tests, whose settings live in
 * LightbuildTestRunConfigurationOptions. The IDE reaches the settings editor, the run state and
 * the module choices through this class. The debug runner calls getState to obtain the state it
 * attaches with. The module list is narrowed to modules whose Lightbuild source-set info has at
 * least one test task.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.intellij.execution.BeforeRunTask
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ModuleBasedConfiguration
import com.intellij.execution.configurations.RunConfigurationModule
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import org.lume.ide.api.model.schema.SourceSetModuleInfo

class LightbuildTestRunConfiguration(
    project: Project,
    factory: ConfigurationFactory,
    name: String
) : ModuleBasedConfiguration<RunConfigurationModule, LightbuildTestRunConfigurationOptions>(
    name,
    RunConfigurationModule(project),
    factory
), LightbuildRunConfiguration {

    override fun getConfigurationEditor(): LightbuildTestRunConfigurationEditor {
        return LightbuildTestRunConfigurationEditor(project)
    }

    override fun getState(executor: Executor, environment: ExecutionEnvironment): LightbuildTestRunProfileState {
        return LightbuildTestRunProfileState(environment, this)
    }

    override fun getValidModules(): Collection<Module> {
        // Offers only the project modules that isTestModule accepts, so the editor's choices are
        // narrowed the same way.
        return project.modules.filter { isTestModule(it) }
    }

    /**
     * An empty list means no before-run task, such as a build, runs before launch.
     */
    override fun getBeforeRunTasks(): List<BeforeRunTask<*>> = emptyList()

    override val options: LightbuildTestRunConfigurationOptions get() {
        // Options are the stored state. A null state throws instead of falling back to
        // defaults.
        return state ?: throw IllegalStateException("State is null!")
    }

    /**
     * Returns false at the first step that cannot be resolved: the project system is not
     * Lightbuild, buildInfo is null, or the module info is not a SourceSetModuleInfo. Otherwise it
     * returns true if any task is a test; for example, tasks [compile, test] where only test has
     * isTest give true.
     */
    private fun isTestModule(module: Module): Boolean {
        val projectSystem = ProjectSystemUtil.getProjectSystem(module.project) as? LightbuildProjectSystem ?: return false
        if (projectSystem.buildInfo == null) return false
        val moduleInfo = projectSystem.getModuleInfo(module) as? SourceSetModuleInfo ?: return false
        return moduleInfo.taskInfoList.any { it.isTest }
    }
}
