/*
 * Defines a persisted Android test run configuration for Lightbuild projects. Building its run
 * state validates the run, resolves module, facet and deploy target, and launches devices. It
 * stores the devices and run stats on the environment, then takes the first executor an extension
 * provider offers, or falls back to LightbuildAndroidTestRunConfigurationExecutor. Test selection
 * is saved as XML attributes, and only modules with an androidTest task are offered.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.execution.common.AndroidConfigurationExecutor
import com.android.tools.idea.execution.common.AndroidConfigurationExecutorRunProfileState
import com.android.tools.idea.execution.common.stats.RunStats
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.run.AndroidRunConfigurationBase
import com.android.tools.idea.run.DeviceFutures
import com.android.tools.idea.run.ValidationError
import com.android.tools.idea.run.editor.DeployTargetProvider
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.util.Pair
import org.jdom.Element
import org.jetbrains.android.facet.AndroidFacet
import org.lume.ide.api.model.schema.SourceSetModuleInfo

/**
 * An android test configuration that uses [LightbuildAndroidTestProgramRunner] to execute it.
 */
class LightbuildAndroidTestRunConfiguration(
    project: Project,
    factory: ConfigurationFactory,
    name: String,
) :
    AndroidRunConfigurationBase(project, factory, name, true),
    LightbuildRunConfiguration{

    /**
     * Holds the scope, package, class and method names that readExternal and writeExternal copy to
     * and from XML.
     */
    override val options = LightbuildTestRunConfigurationOptions()

    override fun getConfigurationEditor() = LightbuildTestRunConfigurationEditor(project)

    /**
     * Library modules are always accepted, with no explanatory message.
     */
    override fun supportsRunningLibraryProjects(facet: AndroidFacet): Pair<Boolean, String?> =
        Pair.create(true, null)

    /**
     * No facet-level validation errors are ever reported.
     */
    override fun checkConfiguration(facet: AndroidFacet): List<ValidationError> {
        return listOf()
    }

    override fun getApplicableDeployTargetProviders(): MutableList<DeployTargetProvider> {
        return deployTargetContext.getApplicableDeployTargetProviders(true)
    }

    override fun getExecutor(
        env: ExecutionEnvironment,
        facet: AndroidFacet,
        deviceFutures: DeviceFutures,
    ): AndroidConfigurationExecutor {
        // Only the environment is used; facet and device futures are ignored here, though
        // doGetState stores the futures on the environment first.
        return LightbuildAndroidTestRunConfigurationExecutor(env)
    }

    override fun doGetState(
        executor: Executor,
        env: ExecutionEnvironment,
        stats: RunStats,
    ): RunProfileState {
        // Throws if the environment has no data context.
        validateBeforeRun(executor, env.dataContext!!)

        val module =
            checkNotNull(configurationModule.module) {
                "No module"
            }
        // Each missing piece fails with an IllegalStateException carrying the given message rather
        // than a validation error.
        val facet = checkNotNull(AndroidFacet.getInstance(module)) { "Facet is not found" }

        val deployTarget = checkNotNull(deployTarget) { "Deployment target not found" }
        val deviceFutures = deployTarget.launchDevices(project)
        // A target that yields no devices fails with the same message as a missing target.
        check(deviceFutures.get().isNotEmpty()) { "Deployment target not found" }

        // Device futures and stats go on the environment under their keys, so whichever executor
        // is chosen below can read them.
        env.putCopyableUserData(DeviceFutures.KEY, deviceFutures)
        env.putUserData(RunStats.KEY, stats)

        // Extension providers are asked in registration order and the first non-null executor
        // wins; the Lightbuild executor is used only when none offers one.
        for (provider in AndroidConfigurationExecutor.Provider.EP_NAME.extensionList) {
            provider.createAndroidConfigurationExecutor(env)?.let {
                return AndroidConfigurationExecutorRunProfileState(it)
            }
        }
        return AndroidConfigurationExecutorRunProfileState(getExecutor(env, facet, deviceFutures))
    }

    override fun readExternal(element: Element) {
        super.readExternal(element)

        // An absent attribute reads as null, clearing any value the option held.
        options.scopeName = element.getAttributeValue("scopeName")
        options.packageName = element.getAttributeValue("packageName")
        options.className = element.getAttributeValue("className")
        options.methodName = element.getAttributeValue("methodName")
    }

    override fun writeExternal(element: Element) {
        super.writeExternal(element)

        // Null options are skipped, so they round-trip as absent attributes and read back as null.
        options.scopeName?.let { element.setAttribute("scopeName", it) }
        options.packageName?.let { element.setAttribute("packageName", it) }
        options.className?.let { element.setAttribute("className", it) }
        options.methodName?.let { element.setAttribute("methodName", it) }
    }

    override fun getValidModules(): Collection<Module> {
        return project.modules.filter { module -> isTestModule(module) }
    }

    /**
     * A module qualifies only through a task with isTest set whose name holds "androidTest". For
     * example, "lib:androidTest" qualifies, while "lib:connectedAndroidTest" does not, since the
     * case-sensitive match needs a lowercase a. Modules outside a Lightbuild project, or without
     * build info or source-set info, are rejected.
     */
    private fun isTestModule(module: Module): Boolean {
        val project = module.project
        val system = ProjectSystemUtil.getProjectSystem(project) as? LightbuildProjectSystem ?: return false
        if (system.buildInfo == null) return false
        val moduleInfo = system.getModuleInfo(module) as? SourceSetModuleInfo ?: return false
        return moduleInfo.taskInfoList.any { it.isTest && it.task.contains("androidTest") }
    }
}
