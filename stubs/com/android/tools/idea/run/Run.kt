// Stand-in for the host IDE's Android run API: APKs, application ids, devices to launch on and the app run configuration, which installs and starts the app.
package com.android.tools.idea.run

import com.android.ddmlib.IDevice
import com.android.ddmlib.NullOutputReceiver
import com.android.tools.idea.execution.common.AndroidConfigurationExecutor
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.run.editor.DeployTargetProvider
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.compiler.options.CompileStepBeforeRun.MakeBeforeRunTask
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfigurationModule
import com.intellij.execution.process.NopProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Pair
import com.intellij.task.ProjectTaskManager
import org.jetbrains.android.facet.AndroidFacet
import java.io.File
import java.util.concurrent.TimeUnit
import javax.swing.Icon

data class ApkInfo(val file: File, val applicationId: String)

fun interface ApkProvider {
  fun getApks(device: IDevice): Collection<ApkInfo>
}

class ValidationError(val message: String)

class DeviceFutures(private val devices: List<ListenableFuture<IDevice>>) {
  fun get(): List<ListenableFuture<IDevice>> = devices

  companion object {
    @JvmField val KEY = Key.create<DeviceFutures>("android.run.device.futures")
  }
}

class AndroidRunConfigurationModule(project: Project) : RunConfigurationModule(project)

class AndroidRunConfiguration(project: Project, factory: ConfigurationFactory) : AndroidRunConfigurationBase(project, factory, "", false) {
  override fun supportsRunningLibraryProjects(facet: AndroidFacet): Pair<Boolean, String?> = Pair.create(false, "Library modules cannot be run")

  override fun checkConfiguration(facet: AndroidFacet): List<ValidationError> = emptyList()

  override fun getApplicableDeployTargetProviders(): MutableList<DeployTargetProvider> = deployTargetContext.getApplicableDeployTargetProviders(false)

  override fun getExecutor(env: ExecutionEnvironment, facet: AndroidFacet, deviceFutures: DeviceFutures): AndroidConfigurationExecutor {
    if (deviceFutures.get().isEmpty()) throw ExecutionException("Deployment target not found")
    return object : AndroidConfigurationExecutor {
      override val configuration = this@AndroidRunConfiguration

      /** Makes the module when the configuration asks for it, installs the project system's APKs on each device and starts the app. */
      override fun run(indicator: ProgressIndicator): RunContentDescriptor {
        if (beforeRunTasks.any { it is MakeBeforeRunTask && it.isEnabled() }) {
          val result = ProjectTaskManager.getInstance(project).build(facet.module).blockingGet(10, TimeUnit.MINUTES)
          if (result == null || result.hasErrors() || result.isAborted) throw ExecutionException("Build of ${facet.module.name} failed")
        }
        val projectSystem = project.getProjectSystem()
        val apkProvider = projectSystem.getApkProvider(configuration) ?: throw ExecutionException("No APK for $name")
        val packageName = projectSystem.getApplicationIdProvider(configuration)?.packageName ?: throw ExecutionException("No application id for $name")
        for (device in deviceFutures.get().map { it.get() }) {
          for (apk in apkProvider.getApks(device)) {
            if (!apk.file.isFile) throw ExecutionException("The APK file ${apk.file} does not exist")
            device.installPackage(apk.file.path, true)
          }
          // The app is started with the monkey tool sending one launcher event here, unlike the
          // host IDE, which starts the chosen activity through the activity manager.
          device.executeShellCommand("monkey -p $packageName -c android.intent.category.LAUNCHER 1", NullOutputReceiver)
        }
        // In this stub the returned process handler has already ended with exit code 0, so the run
        // shows as finished at once, unlike the host IDE, whose handler follows the app's process.
        return RunContentDescriptor(null, NopProcessHandler().apply { notifyProcessTerminated(0) }, name)
      }

      // Debugging only runs the app in this stub, with no debugger attached, unlike the host IDE,
      // which attaches one to the started process.
      override fun debug(indicator: ProgressIndicator): RunContentDescriptor = run(indicator)
    }
  }
}

class AndroidRunConfigurationType private constructor() : ConfigurationType {
  private val factory = object : ConfigurationFactory(this) {
    override fun createTemplateConfiguration(project: Project) = AndroidRunConfiguration(project, this)
  }

  override fun getDisplayName() = "Android App"
  override fun getConfigurationTypeDescription() = "Android application"
  /**
   * This stub gives no icon, unlike the host IDE's Android App type, which shows one.
   */
  override fun getIcon(): Icon? = null
  override fun getId() = "AndroidRunConfigurationType"
  override fun getConfigurationFactories() = arrayOf<ConfigurationFactory>(factory)
  fun getFactory(): ConfigurationFactory = factory

  companion object {
    private val INSTANCE = AndroidRunConfigurationType()

    @JvmStatic
    fun getInstance() = INSTANCE
  }
}
