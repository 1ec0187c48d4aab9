// Stand-in for the host IDE's Android SDK data: an SDK folder and its platform targets.
package com.android.tools.sdk

import com.android.sdklib.IAndroidTarget
import com.android.sdklib.repository.AndroidSdkHandler
import com.android.tools.idea.progress.StudioLoggerProgressIndicator
import java.io.File

class AndroidSdkData private constructor(val location: File) {
  val sdkHandler = AndroidSdkHandler(location)

  fun findTargetByHashString(hash: String): IAndroidTarget? {
    val progress = StudioLoggerProgressIndicator(AndroidSdkData::class.java)
    return sdkHandler.getAndroidTargetManager(progress).getTargets(progress).firstOrNull { it.hashString == hash }
  }

  companion object {
    @JvmStatic
    fun getSdkData(location: File): AndroidSdkData? = location.takeIf { it.isDirectory }?.let { AndroidSdkData(it.absoluteFile) }
  }
}
