// Stand-in for the host IDE's device-wait helper: waits for each launched device.
package com.android.tools.idea.run.configuration.execution

import com.android.ddmlib.IDevice
import com.android.tools.idea.execution.common.stats.RunStats
import com.android.tools.idea.run.DeviceFutures
import com.intellij.execution.ExecutionException
import com.intellij.openapi.progress.ProgressIndicator

object ExecutionUtils {
  @JvmStatic
  fun getDevices(deviceFutures: DeviceFutures, indicator: ProgressIndicator, stats: RunStats): List<IDevice> {
    val devices = deviceFutures.get().map {
      indicator.checkCanceled()
      it.get()
    }
    if (devices.isEmpty()) throw ExecutionException("No devices: set system property android.devices")
    return devices.also { stats.deviceCount = it.size }
  }
}
