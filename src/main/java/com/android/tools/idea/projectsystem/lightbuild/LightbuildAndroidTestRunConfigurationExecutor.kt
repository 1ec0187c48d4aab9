/*
 * Runs and debugs instrumented tests for a Lightbuild source-set module on the devices picked for
 * the run. Both run and debug block on a cancellable coroutine and hand this executor to a shared
 * run or debug routine. prepareTestExecutionContext resolves the module, its test task, the target
 * devices, an EDT-built test console and one result adapter per device, and bundles them into a
 * TestExecutionContext. The remaining methods are device helpers: one waits for a process to wait
 * for a debugger, the other force-stops a package.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.Client
import com.android.ddmlib.ClientData
import com.android.ddmlib.IDevice
import com.android.ddmlib.IShellOutputReceiver
import com.android.tools.idea.execution.common.AndroidConfigurationExecutor
import com.android.tools.idea.execution.common.stats.RunStats
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.lightbuild.adapters.LightbuildGradleTestResultAdapter
import com.android.tools.idea.run.DeviceFutures
import com.android.tools.idea.run.configuration.execution.ExecutionUtils
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.android.tools.utp.TaskOutputProcessorListener
import com.intellij.execution.ExecutionException
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.application.EDT
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.runBlockingCancellable
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.lume.ide.api.model.schema.SourceSetModuleInfo
import org.lume.ide.api.model.schema.TaskInfo

class LightbuildAndroidTestRunConfigurationExecutor(
  private val env: ExecutionEnvironment,
) : AndroidConfigurationExecutor {

  /**
   * The cast throws a ClassCastException if the run profile is any other type.
   */
  override val configuration = env.runProfile as LightbuildAndroidTestRunConfiguration

  override fun run(indicator: ProgressIndicator): RunContentDescriptor {
    // runBlockingCancellable blocks the calling thread until the suspend block returns, and
    // cancelling the indicator cancels the block.
    return runBlockingCancellable { runTestExecutionBlock(executor = this@LightbuildAndroidTestRunConfigurationExecutor, indicator) }
  }

  override fun debug(indicator: ProgressIndicator): RunContentDescriptor {
    return runBlockingCancellable { debugTestExecutionBlock(executor = this@LightbuildAndroidTestRunConfigurationExecutor, indicator) }
  }

  /**
   * Fails with an IllegalStateException when there is no module, the project system is not
   * Lightbuild, the module is not a source set, or no device was chosen.
   */
  suspend fun prepareTestExecutionContext(indicator: ProgressIndicator): TestExecutionContext {
    val module = configuration.configurationModule.module ?: error("No module")
    val project = env.project
    val lightbuildProjectSystem = ProjectSystemUtil.getProjectSystem(project) as? LightbuildProjectSystem ?: error("Not a Lightbuild project")
    val moduleInfo = lightbuildProjectSystem.getModuleInfo(module)
    if (moduleInfo !is SourceSetModuleInfo) error("Not a source set module! ${module.name}")
    val testTasks = moduleInfo.taskInfoList.filter { it.isTest }
    // With exactly one test task it is kept, and with none the list is empty. With two or more,
    // nothing runs: for three test tasks, testTasksToRun is empty.
    val testTasksToRun = if (testTasks.size > 1) {
      emptyList<TaskInfo>() // don't run any test task if multiple test tasks
    } else {
      testTasks
    }

    // Get selected device
    val deviceFutures = env.getCopyableUserData(DeviceFutures.KEY)
      ?: env.getUserData(DeviceFutures.KEY)
      ?: error("No device selected for instrumented test. Please select a device in the target dropdown.")
    val stats = RunStats.from(env)
    // Device futures come from copyable user data first, then plain user data. getDevices resolves
    // them with the indicator and records into stats.
    val devices = ExecutionUtils.getDevices(deviceFutures, indicator, stats)

    // Create UI on the EDT
    val console = withContext(Dispatchers.EDT) { prepareTestExecutionContextConsole(executor = this@LightbuildAndroidTestRunConfigurationExecutor) }
    // Adapters are keyed by serial number. With associate, two devices sharing a serial would keep
    // only the last adapter.
    val adapters = devices.associate { device ->
      device.serialNumber to LightbuildGradleTestResultAdapter(device, "Lightbuild Tests", console)
    }

    return TestExecutionContext(
      devices = devices,
      console = console,
      adapters = adapters,
      testTasksToRun = testTasksToRun,
      module = module,
      moduleInfo = moduleInfo,
    )
  }

  /**
   * Holds everything one test execution needs. The adapters map uses the same serial numbers as
   * devices.
   */
  data class TestExecutionContext(
    val devices: List<IDevice>,
    val console: AndroidTestSuiteView,
    val adapters: Map<String, TaskOutputProcessorListener>,
    val testTasksToRun: List<TaskInfo>,
    val module: Module,
    val moduleInfo: SourceSetModuleInfo,
  )

  /**
   * Returns a client of device whose process name equals packageNameForDebug and whose debugger
   * status is WAITING. It takes one already listed, otherwise waits up to 15 minutes for an ADB
   * change event.
   */
  suspend fun waitForDebuggerClient(device: IDevice, packageNameForDebug: String): Client {
    val existingClient = device.clients.firstOrNull {
      it.clientData.processName == packageNameForDebug &&
      it.clientData.debuggerConnectionStatus == ClientData.DebuggerStatus.WAITING
    }
    /**
     * An already-waiting client produces no further status change, so without this scan the wait
     * would only end at the timeout.
     */
    if (existingClient != null) return existingClient

    val deferredClient = CompletableDeferred<Client>()
    /**
     * All four checks must hold: the change mask includes the debugger-status bit, the status is
     * WAITING, the process name matches, and the device is the same.
     */
    val listener = AndroidDebugBridge.IClientChangeListener { client, changeMask ->
      if ((changeMask and AndroidDebugBridge.CHANGE_DEBUGGER_STATUS) == AndroidDebugBridge.CHANGE_DEBUGGER_STATUS &&
          client.clientData.debuggerConnectionStatus == ClientData.DebuggerStatus.WAITING &&
          client.clientData.processName == packageNameForDebug &&
          client.device == device) {
        // complete is a no-op after the first call, so later matching events are ignored.
        deferredClient.complete(client)
      }
    }
    AndroidDebugBridge.addClientChangeListener(listener)
    try {
      return withTimeout(15.toDuration(DurationUnit.MINUTES)) {
        deferredClient.await()
      }
    } catch (e: Exception) {
      // Any exception from the wait, including the timeout, is rethrown as an ExecutionException
      // naming the package.
      throw ExecutionException("Process $packageNameForDebug was not found or not waiting for debugger. Aborting session.")
    } finally {
      // Runs on every exit path, so the global listener never outlives this call.
      AndroidDebugBridge.removeClientChangeListener(listener)
    }
  }

  /**
   * Sends "am force-stop" for the package over the ADB shell.
   */
  fun forceStopPackage(device: IDevice, packageName: String) {
    try {
      // The command output is ignored
      device.executeShellCommand("am force-stop $packageName", object : IShellOutputReceiver {
        override fun addOutput(data: ByteArray?, offset: Int, length: Int) {}
        override fun flush() {}
        // Never reports cancellation, so the command runs to completion.
        override fun isCancelled(): Boolean = false
      })
    } catch (e: Exception) {
      // Failures are only printed, so callers continue as if the stop succeeded.
      e.printStackTrace()
    }
  }
}
