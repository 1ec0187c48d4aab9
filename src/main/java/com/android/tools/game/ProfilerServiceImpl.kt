/*
 * Hosts the Android profiler panel in standalone windows and starts profiling an app on a device
 * on request. createWindow connects to ADB once, keeps one profiler tool window per project, and
 * wraps its panel in a frame registered under the window ID. startProfiler follows the window ID
 * to its project, tool window, profilers and device, moves the requested start time onto the
 * device clock, and asks the window to profile a matching process. Failures are raised as gRPC
 * status exceptions.
 */
package com.android.tools.game

import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.game.protos.StartProfilingRequest
import com.android.tools.idea.adb.AdbService
import com.android.tools.idea.io.grpc.Status
import com.android.tools.idea.io.grpc.StatusRuntimeException
import com.android.tools.idea.profilers.AndroidProfilerToolWindow
import com.android.tools.idea.profilers.PreferredProcessInfo
import com.android.tools.idea.project.AndroidNotification
import com.android.tools.idea.transport.TransportService
import com.android.tools.profiler.proto.Transport
import com.android.tools.profilers.ProfilerClient
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import icons.StudioIcons
import java.time.Duration

class ProfilerServiceImpl : ProfilerService {
  /**
   * Keyed by window ID; the close listener added in createWindow removes the entry when its window
   * closes.
   */
  private val windowWrappers = LinkedHashMap<String, CommonWindowWrapper>()
  private val windows = LinkedHashMap<Project, AndroidProfilerToolWindow>()
  private val windowIdToProject = LinkedHashMap<String, Project>()

  /**
   * Whether the profiler services (the ADB bridge) have been initialized. This only needs to happen
   * once, so later calls skip the initialization.
   */
  private var initialized = false

  override fun createWindow(windowId: String, project: Project): CommonWindowWrapper {
    tryInitializeProfilerServices()

    // invokeAndWait blocks until the block has run on the UI thread, so the lookup in the return
    // statement sees the wrapper it stored.
    ApplicationManager.getApplication().invokeAndWait {
      // Every window ID opened for the same project shares one AndroidProfilerToolWindow, while
      // each call builds a new frame around its panel.
      val window = windows.computeIfAbsent(project) {
        AndroidProfilerToolWindow(NoopToolWindowWrapper(), project)
      }
      val frame = FakeToolWindow(project, "Android Studio Profiler", StudioIcons.Shell.Toolbar.PROFILER, window.profilersPanel)
      windowWrappers[windowId] = CommonWindowWrapper(windowId, frame).apply {
        addWindowCloseListener {
          windowWrappers.remove(windowId)
        }
      }

      AndroidNotification.setFallbackNotificationDestination(project, frame)
      windowIdToProject[windowId] = project
    }
    return windowWrappers[windowId]!!
  }

  override fun startProfiler(request: StartProfilingRequest) {
    tryInitializeProfilerServices()

    // Throws INVALID_ARGUMENT unless createWindow was called earlier with this window ID.
    val project = windowIdToProject[request.windowId]
                  ?: throw Status.INVALID_ARGUMENT.withDescription("Window '${request.windowId}' cannot be found.").asRuntimeException()

    val window = windows[project]
                 ?: throw Status.INVALID_ARGUMENT.withDescription("Project '${project}' cannot be found.").asRuntimeException()

    val profilers = window.profilers ?: throw Status.INTERNAL.withDescription("Cannot initialize profilers.").asRuntimeException()
    val device = profilers.devices.find { d -> d.serial == request.serialNumber }
                 ?: throw Status.INVALID_ARGUMENT.withDescription("Device ${request.serialNumber} cannot be found.").asRuntimeException()

    // Record the device time and the system time so that the requested system timestamp can be
    // mapped onto the device clock and compared against process start timestamps.
    val deviceTimeNs = getDeviceTimeNs(device.deviceId)
    val systemTimeMs = System.currentTimeMillis()

    // Only processes started no earlier than request.startLaterThanMs (converted to device time) are
    // accepted for the requested application ID.
    val processLaunchTimeMinBoundNs = Duration.ofMillis(request.startLaterThanMs - systemTimeMs).toNanos() + deviceTimeNs
    // If startLaterThanMs is 2,000 ms before the system time and the device time is 5,000,000,000
    // ns, the bound is 3,000,000,000 ns, and the predicate rejects processes that started earlier.
    val preferredProcessInfo = PreferredProcessInfo(
      AndroidProfilerToolWindow.getDeviceDisplayName(device.manufacturer, device.model, device.serial),
      request.applicationId) { it.startTimestampNs >= processLaunchTimeMinBoundNs }

    // The device-to-process map is emptied before profile is called with the preferred process
    // info.
    profilers.deviceProcessMap.clear()
    window.profile(preferredProcessInfo)
  }

  /**
   * Asks the transport service for the current time of the stream whose ID is the device ID, and
   * rethrows gRPC errors as INTERNAL with the original as cause.
   */
  private fun getDeviceTimeNs(deviceId: Long): Long {
    val client = ProfilerClient(TransportService.getChannelName())
    try {
      val timeResponse = client.transportClient.getCurrentTime(
          Transport.TimeRequest.newBuilder().setStreamId(deviceId).build())
      return timeResponse.timestampNs
    }
    catch (exception: StatusRuntimeException) {
      throw Status.INTERNAL.withCause(exception).asRuntimeException()
    }
  }

  private fun tryInitializeProfilerServices() {
    if (initialized) {
      return
    }

    val adb = AdbPath.get()
    try {
      // The future's get blocks until the bridge is ready. On any failure it throws UNKNOWN and
      // leaves initialized false, so the next call tries again.
      AdbService.getInstance().getDebugBridge(adb).get() as AndroidDebugBridge
    }
    catch (e : Exception) {
      throw Status.UNKNOWN.withDescription("Failed to start profiler: " + e.message).asRuntimeException()
    }
    initialized = true
  }
}
