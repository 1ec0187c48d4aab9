// Stand-in for the host IDE's deploy targets: the target is every device the device bridge lists (system property android.devices).
package com.android.tools.idea.run.editor

import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.idea.run.DeviceFutures
import com.google.common.util.concurrent.Futures
import com.intellij.openapi.project.Project

interface DeployTarget {
  fun launchDevices(project: Project): DeviceFutures
}

open class DeployTargetProvider {
  open fun getDeployTarget(project: Project): DeployTarget = object : DeployTarget {
    override fun launchDevices(project: Project) = DeviceFutures(AndroidDebugBridge.getBridge().devices.map { Futures.immediateFuture(it) })
  }
}

class DeployTargetContext {
  fun getApplicableDeployTargetProviders(androidTests: Boolean): MutableList<DeployTargetProvider> = mutableListOf(DeployTargetProvider())
}
